/*
 * A SortedList of core records, ordered by the raw bytes of one key column. Its callback forwards
 * each insert, remove, move and change to a RecyclerView adapter held through a weak reference, so
 * the list never keeps the adapter alive. With no adapter set, or once it has been collected, the
 * notifications are dropped.
 */
package app.importer;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

import app.codec.ByteCodec;
import app.core.Record;

import java.lang.ref.WeakReference;

/**
 * Records of a list, sorted by their key column; changes go to the adapter that shows them.
 */
public final class RecordList extends SortedList<Record> {
    public final AdapterCallback adapterCallback;
    public final String keyColumn;

    public RecordList(String keyColumn) {
        this(new AdapterCallback(keyColumn), keyColumn);
    }

    private RecordList(AdapterCallback callback, String keyColumn) {
        super(Record.class, callback);
        this.adapterCallback = callback;
        this.keyColumn = keyColumn;
    }

    public static final class AdapterCallback extends SortedList.Callback<Record> {
        public WeakReference<? extends RecyclerView.Adapter> adapter = null;
        public final String keyColumn;

        public AdapterCallback(String keyColumn) {
            this.keyColumn = keyColumn;
        }

        private RecyclerView.Adapter target() {
            return adapter == null ? null : adapter.get();
        }

        @Override
        public int compare(Record a, Record b) {
            byte[] ka = a.buffer.getBytes(keyColumn);
            byte[] kb = b.buffer.getBytes(keyColumn);
            if (ka == null || kb == null) {
                // Records that lack the key sort first: null against a value gives -1, and two
                // nulls count as equal.
                return ka == null ? (kb == null ? 0 : -1) : 1;
            }
            return ByteCodec.compareBytes(ka, kb);
        }

        @Override
        public boolean areContentsTheSame(Record a, Record b) {
            // Only the content hashes are compared, so two records with equal hashes count as
            // unchanged.
            return a.contentHash() == b.contentHash();
        }

        @Override
        public boolean areItemsTheSame(Record a, Record b) {
            // Identity is the key column: two records with equal key bytes are the same item,
            // which SortedList uses to replace an entry rather than insert a new one.
            return compare(a, b) == 0;
        }

        @Override
        public void onInserted(int position, int count) {
            if (target() != null) target().notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            if (target() != null) target().notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            if (target() != null) target().notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            if (target() != null) target().notifyItemRangeChanged(position, count);
        }
    }
}
