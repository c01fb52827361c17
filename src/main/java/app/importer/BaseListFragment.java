/*
 * Shows loader-fetched records in a RecyclerView list where at most one row is tracked as
 * expanded, leaving row layout, binding, clicks and query arguments to subclasses. Each loader
 * result reaches ListAdapter.setData, which applies the handle's pending records and events to the
 * RecordList in one batch, then moves the expanded position to wherever the expanded record now
 * sits. Expansion state is split between the adapter (position and content hash, saved and
 * restored with instance state) and the fragment (expandedHolder and expandedCount). Fragments
 * that do not use the event bus are registered with EventHub only while an expanded holder is
 * bound; the others stay registered from onCreate to onDestroy.
 */
package app.importer;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.MainActivity;

import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import app.block.EventHub;
import app.core.Record;
import logging.Logger;
import logging.LoggerFactory;
import app.widget.EndlessScrollListener;

import java.lang.ref.WeakReference;

/**
 * T must be both the holder base class and Expandable, so the adapter can read the holder's
 * expanded flag and call setExpanded and getExpandedId on the same object.
 */
abstract public class BaseListFragment<T extends BaseListFragment.ExpandableViewHolder & BaseListFragment.Expandable>
        extends BaseFragment
        implements LoaderManager.LoaderCallbacks<JunkTask.TaskResult> {
    public static final Logger LOG = LoggerFactory.getLogger("ListFragment");

    public interface ItemCallback {
        void accept(Record r);
    }

    /**
     * getExpandedId supplies the value kept as expandedHash when a row is bound expanded;
     * setExpanded is called on every bind, with true only for the expanded position.
     */
    public interface Expandable {
        long getExpandedId();
        void setExpanded(boolean expanded);
    }

    /**
     * The expanded flag marks a holder that has been counted in expandedCount, so binding or
     * recycling it again releases that count first.
     */
    abstract public static class ExpandableViewHolder extends RecyclerView.ViewHolder implements Expandable {
        public boolean expanded;
        public ExpandableViewHolder(View itemView) {
            super(itemView);
            expanded = false;
        }
    }

    /**
     * Expansion is tracked by adapter position, with -1 meaning no row; expandedHash holds the
     * expanded row's getExpandedId, or -1 when none.
     */
    public final class ListAdapter extends RecyclerView.Adapter<T> {
        public JunkTask.TaskResult data;
        public int expandedPosition;
        public long expandedHash;
        public final ExpandClickListener expandListener = new ExpandClickListener();
        public final ItemClickListener clickListener = new ItemClickListener();

        /**
         * Toggles the clicked row; the view's tag must be its holder or the click is ignored. The
         * redraws only schedule rebinds, so onBindViewHolder later sees the updated
         * expandedPosition: clicking row 4 while row 2 is expanded redraws row 2 as collapsed and
         * row 4 as expanded. expandedHash is not set here; the bind sets it.
         */
        public final class ExpandClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof RecyclerView.ViewHolder) {
                    T holder = (T) v.getTag();
                    // Clicking the expanded row collapses it: its count is released, both markers
                    // drop to -1, and the redraw binds it collapsed.
                    if (holder.getAdapterPosition() == expandedPosition) {
                        if (holder.expanded) {
                            if (expandedHolder != null) {
                                clearExpanded(false);
                            }
                            holder.expanded = false;
                        }
                        expandedPosition = -1;
                        expandedHash = -1;
                        notifyItemRangeChanged(holder.getAdapterPosition(), 1, null);
                    } else {
                        if (expandedPosition != -1) {
                            notifyItemRangeChanged(expandedPosition, 1, null);
                        }
                        expandedPosition = holder.getAdapterPosition();
                        notifyItemRangeChanged(holder.getAdapterPosition(), 1, null);
                    }
                }
            }
        }

        /**
         * Forwards a row click to onItemClicked, but only when the clicked view's tag is a
         * ViewHolder.
         */
        public final class ItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof RecyclerView.ViewHolder) {
                    T holder = (T) v.getTag();
                    onItemClicked(holder);
                }
            }
        }

        public ListAdapter() {
            data = null;
            expandedPosition = -1;
            expandedHash = -1;
            // Stable ids may only be switched on before any observer is registered, so this runs
            // before the adapter is attached to the RecyclerView.
            if (hasObservers()) {
                throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
            }
            setHasStableIds(true);
        }

        public final void setData(JunkTask.TaskResult data) {
            Exception e = (data != null) ? data.error : null;
            JunkTask.TaskResult oldData = this.data;
            // A result that carries an error is not stored, so getItemCount reports zero, yet the
            // rest of this method still reads the passed result.
            this.data = e == null ? data : null;

            if (data != null) {
                scrollListener.previousTotal = 0;
                scrollListener.loading = true;

                boolean invalidated = false;
                // Any non-null source is cast to RecordStore.Handle; another type would throw
                // ClassCastException here.
                JunkTask.Source source = data.source;
                // The reset flag is consumed here, so the old range is reported as removed only
                // once per reset.
                if (source != null && ((RecordStore.Handle) source).reset) {
                    ((RecordStore.Handle) source).reset = false;
                    invalidated = true;
                }
                if (invalidated && oldData != null) {
                    notifyItemRangeRemoved(0, oldData.size());
                }
                // newPosition uses -2 for a result without a handle, which selects a full refresh
                // with a hash check below; -1 means nothing is expanded afterwards.
                int oldPosition = expandedPosition;
                int newPosition;
                if (data.source == null) {
                    newPosition = -2;
                } else {
                    RecordStore.Handle handle = (RecordStore.Handle) data.source;
                    RecordList.AdapterCallback adapterCallback = handle.list.adapterCallback;
                    // The list reaches this adapter through a weak reference, which does not keep
                    // the adapter alive.
                    adapterCallback.adapter = new WeakReference<>(this);
                    Record expandedRecord;
                    // The expanded record is captured before the pending changes shift positions;
                    // a position outside the list gives null.
                    if (oldPosition >= 0 && oldPosition < handle.list.size()) {
                        expandedRecord = handle.list.get(oldPosition);
                    } else {
                        expandedRecord = null;
                    }

                    // collect the pending changes into one batch
                    RecordList list = handle.list;
                    // While pending changes are applied, the list batches them, so that many adds
                    // and removes reach the adapter as merged events.
                    list.beginBatchedUpdates();
                    if (handle.pendingRecords.size() > 0) {
                        for (Record record : handle.pendingRecords) {
                            handle.list.add(record);
                        }
                        // Clearing after applying means each pending record is added only once,
                        // even when several results share the handle.
                        handle.pendingRecords.clear();
                    }
                    if (handle.pendingEvents.size() > 0) {
                        for (EventHub.EventFilter events : handle.pendingEvents) {
                            for (int i = 0; i < events.size(); i++) {
                                Pair<Integer, Object> event = events.get(i);
                                int kind = event.first;
                                // Event kinds: 1 adds a record, 2 removes by key string or by
                                // Record, 4 clears the list; any other kind is skipped.
                                if (kind == 1) {
                                    handle.list.add((Record) event.second);
                                } else if (kind == 2) {
                                    Object target = event.second;
                                    if (target instanceof String) {
                                        RecordList recordList = handle.list;
                                        // For a string key, a probe Record holding only the list's
                                        // key column value is built and passed to remove.
                                        Record key = new Record();
                                        key.buffer.put(recordList.keyColumn, (String) target, true);
                                        recordList.remove(key);
                                    } else if (target instanceof Record) {
                                        handle.list.remove((Record) target);
                                    }
                                } else if (kind == 4) {
                                    // remove every item, as a single removal of the whole old
                                    // range; an empty list sends no event
                                    handle.list.clear();
                                }
                            }
                        }
                        handle.pendingEvents.clear();
                    }
                    // Ending the batch sends the last merged event to the adapter.
                    list.endBatchedUpdates();

                    // The expansion follows its record: if row 3 was expanded and two records were
                    // inserted ahead of it, indexOf returns 5 and row 5 is expanded after the
                    // batch.
                    if (expandedRecord != null) {
                        newPosition = list.indexOf(expandedRecord);
                    } else {
                        newPosition = -1;
                    }
                    if (expandedRecord == null || newPosition == -1) {
                        newPosition = -1;
                    }
                }

                // With no handle the whole list is redrawn, and the old expansion is kept only if
                // its row still exists and still has the saved hash.
                if (newPosition == -2) {
                    notifyDataSetChanged();
                    // A position past the end of a shorter result is dropped too; the bounds
                    // check comes before data.get.
                    if (expandedPosition != -1 && (expandedPosition >= data.size()
                            // make sure (best effort) that we are expanding the same item as before
                            || data.get(expandedPosition).contentHash() != expandedHash)) {
                        expandedPosition = -1;
                        expandedHash = -1;
                    }
                } else {
                    // Only the position is updated here; expandedHash is refreshed when that row
                    // is next bound.
                    expandedPosition = newPosition;
                }


                // The count is taken from the passed result, even when an error left this.data
                // null. An error with rows shows a snackbar instead of the empty view.
                if (emptyView != null) {
                    int count = data.size();
                    if (e == null) {
                        if (count == 0) {
                            emptyView.setText(R.string.text_list_empty);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        if (count == 0) {
                            emptyView.setText(R.string.text_list_load_error);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            // non-empty list with reload error
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity != null) {
                                mainActivity.showSnackbar(ObdaLioApplication.instance.getString(R.string.text_list_load_error));
                            }
                        }
                    }
                }
            } else {
                // A null result, which onLoaderReset sends, removes every row the previous result
                // showed.
                if (oldData != null) {
                    notifyItemRangeRemoved(0, oldData.size());
                }
            }
        }

        @Override
        public final int getItemCount() {
            if (data != null) {
                return data.size();
            } else {
                return 0;
            }
        }

        /**
         * The record's contentHash is its stable id, so the RecyclerView can match rows across
         * changes; a null record maps to 0.
         */
        @Override
        public final long getItemId(int position) {
            Record r = data.get(position);
            if (r != null) {
                return r.contentHash();
            } else {
                return 0;
            }
        }

        @Override
        public final T onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is not used, so every row is created by the subclass with the same two
            // shared listeners.
            return (T) BaseListFragment.this.createViewHolder((RecyclerView) parent, expandListener, clickListener);
        }

        @Override
        public final void onBindViewHolder(T holder, int position) {
            // A reused holder that was counted as expanded is released before rebinding, so each
            // bound expanded holder is counted once.
            if (holder.expanded) {
                if (expandedHolder != null) {
                    clearExpanded(false);
                }
                holder.expanded = false;
            }

            Record item = data.get(position);
            bindView(holder, item, data.args);

            // expandedCount counts holders currently bound as expanded. For fragments that do not
            // use the event bus, the fragment is registered with EventHub only on the first of these and
            // unregistered in clearExpanded.
            if (expandedPosition == position) {
                // onItemExpanded runs before setExpanded(true), so the subclass can prepare the
                // holder before it is shown expanded.
                onItemExpanded(holder);
                holder.setExpanded(true);

                // Only expandable fragments count holders. The first one registers with EventHub
                // when usesEventBus is false, and later ones add to the count; expandedHolder
                // always points to the latest.
                if (isExpandable()) {
                    if (expandedHolder == null) {
                        if (!usesEventBus()) {
                            EventHub.getInstance().register(BaseListFragment.this);
                        }
                        expandedCount = 1;
                    } else {
                        expandedCount += 1;
                    }
                    expandedHolder = holder;
                    holder.expanded = true;
                }
                // The hash and position are read back from the holder, so saved state matches the
                // row actually bound.
                expandedHash = holder.getExpandedId();
                expandedPosition = holder.getAdapterPosition();
            } else {
                holder.setExpanded(false);
            }
        }

        @Override
        public final void onViewRecycled(T holder) {
            // A recycled holder that was counted expanded gives up its count, just as in
            // onBindViewHolder.
            if (holder.expanded) {
                if (expandedHolder != null) {
                    clearExpanded(false);
                }
                holder.expanded = false;
            }
        }
    }

    /**
     * Subclasses must set each clickable view's tag to its holder, since both listeners act only
     * when the tag is a ViewHolder.
     */
    abstract public ExpandableViewHolder createViewHolder(
            RecyclerView parent,
            ListAdapter.ExpandClickListener expandListener,
            ListAdapter.ItemClickListener clickListener);

    @Override
    final public Loader<JunkTask.TaskResult> onCreateLoader(int loaderId, Bundle args) {
        // The loader is built from the subclass's reader factory and the arguments given to
        // initLoader or restartLoader.
        JunkTask.ReaderFactory<? extends JunkTask.Reader> task = createTask();
        return new JunkDbLoader(getActivity(), task, args);
    }

    abstract public JunkTask.ReaderFactory<? extends JunkTask.Reader> createTask();

    abstract public void bindView(T holder, Record item, Bundle queryArgs);
    abstract public void onItemClicked(T holder);
    abstract public void onItemExpanded(T holder);
    /**
     * Only ExpandableListFragment subclasses count expanded holders and register with EventHub in
     * onBindViewHolder.
     */
    public boolean isExpandable() {return (this instanceof ExpandableListFragment);}
    /**
     * Receives the arguments of the loader that already exists, or null, and returns those used by
     * initLoader in onActivityCreated.
     */
    abstract public Bundle prepareArgs(Bundle savedState);
    abstract public Bundle buildArgs();
    abstract public int getLoaderId();
    abstract public boolean usesEventBus();

    public RecyclerView recyclerView;
    public ListAdapter adapter;
    public TextView emptyView;

    /**
     * Set when reloadData runs without an activity; onActivityCreated then restarts the loader and
     * clears it.
     */
    public boolean restartPending = false;
    public EndlessScrollListener scrollListener = null;

    /**
     * Most recently bound expanded holder; expandedCount counts expanded bindings not yet
     * released.
     */
    public T expandedHolder = null;
    public int expandedCount = 0;

    /**
     * Releases one expanded binding. With a count of 2, a call with false drops it to 1 and keeps
     * the holder; the next call clears the holder, unregisters a fragment that does not use the
     * event bus, and sets the count to 0. Passing true releases everything at once. Nothing
     * changes while expandedHolder is null.
     */
    final public void clearExpanded(boolean ignoreCount) {
        boolean forceClear = (ignoreCount || (expandedCount <= 1));
        if (forceClear && expandedHolder != null) {
            expandedHolder = null;
            if (!usesEventBus()) {
                EventHub.getInstance().unregister(this);
            }
            expandedCount = 0;
        } else {
            if (expandedHolder != null) {
                expandedCount -= 1;
            }
        }
    }

    /**
     * Rebinds the expanded row only while its holder still has an adapter position; -1 means it is
     * no longer in the adapter.
     */
    final public void refreshExpanded() {
        if (adapter != null) {
            T holder = expandedHolder;
            if (holder != null) {
                int position = holder.getAdapterPosition();
                if (position != -1) {
                    adapter.notifyItemRangeChanged(position, 1, null);
                    return;
                }
            }
        }
    }

    /**
     * Without an activity the loader cannot be restarted, so the reload waits for
     * onActivityCreated.
     */
    final public void reloadData() {
        if (getActivity() != null) {
            getLoaderManager().restartLoader(getLoaderId(), buildArgs(), this);
        } else {
            restartPending = true;
        }
    }

    @Override
    final public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // These two values are read back in onViewStateRestored, which runs after onCreateView
            // has created a new adapter.
            outState.putInt("expanded_position", adapter.expandedPosition);
            outState.putLong("expanded_hash", adapter.expandedHash);
        }
    }

    @Override
    final public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Event-bus fragments stay registered for the fragment's whole life; onDestroy unregisters
        // them.
        if (usesEventBus()) {
            EventHub.getInstance().register(this);
        }
    }

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a container no views are built and the view fields stay unset.
        if (container == null) { return null;}

        View v = inflater.inflate(R.layout.fragment_list, container, false);

        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A new adapter is created with each view, starting with nothing expanded until saved
        // state or a result changes that.
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);

        scrollListener = (new EndlessScrollListener(layoutManager) {});
        recyclerView.addOnScrollListener(scrollListener);

        emptyView = (TextView)v.findViewById(R.id.empty);

        // Hidden until the first result decides between the empty message, the error message, or
        // nothing.
        emptyView.setVisibility(View.GONE);

        return v;
    }

    @Override
    final public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing position falls back to -1, and a missing hash to 0.
            adapter.expandedPosition = savedInstanceState.getInt("expanded_position", -1);
            adapter.expandedHash = savedInstanceState.getLong("expanded_hash");
        }
    }

    @Override
    final public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When a loader already exists, its arguments go to prepareArgs and initLoader reuses it;
        // a pending reload instead restarts it with fresh buildArgs.
        if (!restartPending) {
            Loader loader = getLoaderManager().getLoader(getLoaderId());
            Bundle args = (loader != null) ? ((JunkDbLoader)loader).args : null;
            getLoaderManager().initLoader(getLoaderId(), prepareArgs(args), this);
        } else {
            getLoaderManager().restartLoader(getLoaderId(), buildArgs(), this);
            restartPending = false;
        }
    }

    @Override
    final public void onDestroyView() {
        recyclerView.removeOnScrollListener(scrollListener);
        // true forces release whatever the count, so a fragment that does not use the event bus
        // leaves EventHub when its view goes away.
        if (expandedHolder != null) {
            clearExpanded(true);
        }
        super.onDestroyView();
    }

    @Override
    final public void onDestroy() {
        if (usesEventBus()) {
            EventHub.getInstance().unregister(this);
        }
        super.onDestroy();
    }


    /* db Loader */

    @Override
    final public void onLoadFinished(Loader<JunkTask.TaskResult> loader, JunkTask.TaskResult data) {
        // Every load result, including one with an error, passes through setData.
        adapter.setData(data);
    }

    @Override
    final public void onLoaderReset(Loader<JunkTask.TaskResult> loader) {
        // A null result clears the adapter's rows.
        adapter.setData(null);
    }


}
