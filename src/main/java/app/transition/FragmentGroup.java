/*
 * Pairs a list of fragments with a list of child groups, forming a tree whose nodes keep the lists
 * passed in rather than copies.
 */
package app.transition;

import java.util.ArrayList;
import java.util.List;

public final class FragmentGroup{
    public final List<Fragment> fragments;
    public final List<FragmentGroup> childGroups;

    public FragmentGroup( ArrayList fragments, ArrayList childGroups ){
        this.fragments = fragments;
        this.childGroups = childGroups;
    }
}
