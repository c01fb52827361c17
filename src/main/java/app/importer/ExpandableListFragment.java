package app.importer;

/**
 * Marks a list screen whose rows expand: BaseListFragment tracks the expanded row only for these.
 */
public abstract class ExpandableListFragment<T extends BaseListFragment.ExpandableViewHolder & BaseListFragment.Expandable>
        extends BaseListFragment<T> {
}
