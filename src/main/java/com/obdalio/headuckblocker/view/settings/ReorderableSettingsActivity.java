/*
 * Shows a list of JSON records, received as comma-separated objects in the "extra_pref_key" intent
 * extra, and lets the user reorder them by dragging a handle on each row. onCreate reads the
 * string from the intent, or from saved state after recreation, and OrderAdapter parses it into a
 * list of JSONObject. An ItemTouchHelper driven by DragCallback passes each accepted move to the
 * adapter through ItemMoveListener. The adapter applies the move to its list. The reordered list
 * is written back to the same comma-separated form when state is saved and on back, where it
 * becomes the activity's result.
 */
package com.obdalio.headuckblocker.view.settings;

import android.animation.AnimatorInflater;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.BaseActivity;

import logging.Logger;
import logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A reorderable setting item activity
 */
public class ReorderableSettingsActivity extends BaseActivity {
    static final Logger log = LoggerFactory.getLogger("ReorderSettings");

    protected OrderAdapter adapter;
    /**
     * Assigned in onCreate; each SettingViewHolder's drag-handle touch listener calls startDrag on
     * it, so it must be attached before any handle can be touched.
     */
    protected ItemTouchHelper itemTouchHelper;
    protected RecyclerView recyclerView;

    /**
     * A roam value of "Y" or "N", in any case, picks one of two icons; any other value, or a
     * missing key, hides the icon. Missing prefix, subId or simId keys show as empty text, so a
     * row may read just "SubId: ".
     */
    public static void bindSettingItem(SettingViewHolder holder, JSONObject record) {
        String roamValue = record.optString("roam", "");
        if (roamValue.equalsIgnoreCase("Y")) {
            holder.roamIcon.setImageDrawable(ContextCompat.getDrawable(holder.activity.getBaseContext(), R.drawable.icon_small_roam));
            holder.roamIcon.setVisibility(View.VISIBLE);
        } else if (roamValue.equalsIgnoreCase("N")) {
            holder.roamIcon.setImageDrawable(ContextCompat.getDrawable(holder.activity.getBaseContext(), R.drawable.icon_small_noroam));
            holder.roamIcon.setVisibility(View.VISIBLE);
        } else {
            holder.roamIcon.setVisibility(View.GONE);
        }

        String prefixValue = record.optString("prefix", "");
        holder.prefixText.setText(prefixValue);
        holder.prefixText.setTypeface(ObdaLioApplication.getTypeface());

        String subId = record.optString("subId","");
        holder.subIdText.setText(String.format("SubId: %s", subId));

        String simId = record.optString("simId","");
        holder.simIdText.setText(String.format("SimId: %s", simId));
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed(), which finishes the activity. It
        // uses the same key the input was read from, so the caller gets back the reordered string
        // in the format it sent.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extra_pref_key", adapter.toRecordString());
        setResult(RESULT_OK,returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorderable_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setTitle(getTitle());

        // The toolbar's up arrow goes through onBackPressed so it returns the reordered result
        // too, instead of leaving without one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String recordString;
        // A fresh start reads the caller's extra. After recreation the string saved by
        // onSaveInstanceState is used instead, so a reorder made before a rotation is kept; a
        // missing saved value becomes an empty list.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            recordString = intent.getStringExtra("extra_pref_key");
        } else {
            recordString = savedInstanceState.getString("record_string");
            if (recordString == null) {
                recordString = "";
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.reorderable_recyclerview1);
        adapter = new OrderAdapter(recordString);

        LinearLayoutManager llm = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // The callback forwards each move allowed by ItemTouchHelper to the adapter, and the
        // adapter both reorders its list and notifies the RecyclerView.
        ItemTouchHelper.Callback callback =
                new DragCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Serialises the current order rather than the original input, so restoring in onCreate
        // shows the list as the user left it.
        outState.putString("record_string", adapter.toRecordString());
        super.onSaveInstanceState(outState);
    }

    /**
     * onItemMove returns whether the move was applied to the data; onDragEnd is called once the
     * dragged row is released.
     */
    public interface ItemMoveListener {
        boolean onItemMove(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to);
        void onDragEnd();
    }

    /**
     * Holds the records as a list parsed once at construction; the list is reordered in place and
     * turned back into a string on demand.
     */
    protected final class OrderAdapter extends RecyclerView.Adapter
            implements ItemMoveListener {
        /**
         * The position where the current drag began, or -1 between drags; targetPosition holds the
         * latest target of the drag.
         */
        int originPosition = -1;
        int targetPosition;
        private String recordString;
        private List<JSONObject> items;
        /**
         * Guards the element shifting in onItemMove.
         */
        private final Object lock = new Object();

        public OrderAdapter(String recordString) {
            parseRecords(recordString);
        }

        /**
         * Parses a series of JSON objects separated by commas, with no enclosing brackets. For
         * example, {"prefix":"1"},{"prefix":"2"} yields two records, and an empty string yields an
         * empty list.
         */
        private void parseRecords(String recordString) {
            this.recordString = recordString;

            JSONTokener jsonExtractor
                    = new JSONTokener(recordString);
            items = new ArrayList<JSONObject>();

            try {
                // nextClean skips whitespace and returns '\0' at the end of input, which ends the
                // loop.
                while (jsonExtractor.nextClean() != '\0') {
                    // put back the character just read so the record parser sees it
                    jsonExtractor.back();
                    JSONObject record = new JSONObject(jsonExtractor);
                    items.add(record);

                    // After each object only a comma or the end of input may follow; anything else
                    // throws.
                    char c = jsonExtractor.nextClean();
                    if (c == '\0') {
                        return;
                    } else if (c != ',') {
                        throw new JSONException("Delimiter ',' expected for JSON array");
                    }
                }
            } catch (JSONException e) {
                // Any parse error discards every record, even those already read: the list shows
                // nothing and toRecordString gives an empty string.
                items = null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SettingViewHolder holder = (SettingViewHolder) viewHolder;
            // With a null list getItemCount is 0, so this method is not normally reached; the
            // check guards it anyway.
            if (items != null) {
                JSONObject record = items.get(position);
                if (record != null) {
                    bindSettingItem(holder, record);
                }
            }
        }

        @Override
        public boolean onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            if (!(source instanceof SettingViewHolder) || !(target instanceof SettingViewHolder)) {
                return false;
            }

            SettingViewHolder sourceHolder, targetHolder;

            sourceHolder = (SettingViewHolder) source;
            targetHolder = (SettingViewHolder) target;

            // Adapter positions are read at call time because earlier moves in the same drag have
            // already changed where each holder sits.
            int fromPosition = sourceHolder.getAdapterPosition();
            int toPosition = targetHolder.getAdapterPosition();
            if (fromPosition == toPosition) {
                Log.d("OrderAdapter", "same pos " + fromPosition);
                return false;
            }

            // Only the first move of a drag sets the origin; later moves only update
            // targetPosition until onDragEnd resets it.
            if (originPosition == -1) {
                originPosition = fromPosition;
            }
            targetPosition = toPosition;

            if (items != null) {
                synchronized (lock) {
                    // Moves one record and shifts the ones between over by one. For example,
                    // moving from 1 to 3 in [A,B,C,D] saves B, copies C into 1 and D into 2, then
                    // puts B at 3, giving [A,C,D,B].
                    JSONObject obj = items.get(fromPosition);
                    if (fromPosition < toPosition) {
                        for (int i = fromPosition; i < toPosition; i++) {
                            items.set(i, items.get(i + 1));
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            items.set(i, items.get(i - 1));
                        }
                    }
                    items.set(toPosition, obj);
                }
                // Tells the RecyclerView to animate the row to its new place; it is called after
                // the list change so rebinding reads the new order.
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            return false;
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            } else {
                Log.i("ReorderableActivity", "Count: " + items.size());
                return items.size();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_setting_prefix, parent, false);
            return new SettingViewHolder(v);
        }

        /**
         * Mixes the hash codes of type, prefix, roam, subId and simId with factor 31. The first
         * step is int arithmetic and may wrap before being widened to long. Records with equal
         * fields get equal ids, and a null list or record gives 0.
         */
        @Override
        public long getItemId(int position) {
            if (items != null) {
                JSONObject record = items.get(position);
                if (record != null) {
                    String type = record.optString("type", "unknown");
                    String prefix = record.optString("prefix", "");
                    String roam = record.optString("roam", "");
                    String subId = record.optString("subId", "");
                    String simId = record.optString("simId", "");

                    return (((type.hashCode() * 31 + prefix.hashCode()) * 31L + roam.hashCode()) * 31L
                            + subId.hashCode()) * 31L + simId.hashCode();
                }
            }
            return 0;
        }

        @Override
        public void onDragEnd() {
            // Ends the drag's origin tracking so the next drag records a fresh starting position.
            if (originPosition != -1) {
                originPosition = -1;
            }
        }

        /**
         * Joins the records with commas in their current order, which is the form parseRecords
         * reads. The result is also cached in recordString; a failed parse gives an empty string.
         */
        public String toRecordString() {
            if (items != null) {
                StringBuilder str = new StringBuilder("");
                for (JSONObject record : items) {
                    if (str.length() > 0) {
                        str.append(",");
                    }
                    str.append(record.toString());
                }
                recordString = str.toString();
            } else {
                recordString = "";
            }
            return recordString;
        }
    }

    /**
     * Allows vertical drags only. Drags start solely from the handle, through startDrag, because
     * long-press dragging and swiping are turned off.
     */
    public final class DragCallback extends ItemTouchHelper.Callback {
        private final ItemMoveListener moveListener;
        private int lastActionState = -1;

        public DragCallback(ItemMoveListener moveListener) {
            super();
            this.moveListener = moveListener;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // drag up and down only, we do not want swipe operations
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Moves between holders whose view types differ are refused before the adapter is
            // asked.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            return moveListener.onItemMove(source, target);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

        @Override
        public boolean isLongPressDragEnabled() {return false;}

        @Override
        public boolean isItemViewSwipeEnabled() {return false;}

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder source, int actionState) {
            // Stored for every state change, including ACTION_STATE_IDLE when the row is released.
            lastActionState = actionState;
            if (source != null) {
                System.out.println("ItemHelperview holder selected");
                // action state 2: the item is being dragged
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // Lift item
                    if (source instanceof SettingViewHolder) {
                        ((SettingViewHolder) source).itemView.setPressed(true);
                    }
                }
            } else {
                System.out.println("ItemHelperview holder unselected");
            }
            super.onSelectedChanged(source, actionState);
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder source, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Called when the dragged row is released; it closes the adapter's drag tracking and
            // clears the pressed look set in onSelectedChanged.
            super.clearView(recyclerView, viewHolder);
            moveListener.onDragEnd();
            if (viewHolder instanceof SettingViewHolder) {
                ((SettingViewHolder) viewHolder).itemView.setPressed(false);
            }
        }
    }

    /**
     * Looks up the row's views once and wires the drag handle and the click area. It is an inner
     * class so it can reach the activity's itemTouchHelper and context.
     */
    public final class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ReorderableSettingsActivity activity = ReorderableSettingsActivity.this;
        ImageView roamIcon;
        TextView prefixText;
        TextView subIdText;
        TextView simIdText;
        private ViewGroup dragArea;
        private ViewGroup clickArea;
        private View.OnClickListener clickListener = null;

        public SettingViewHolder(View itemview) {
            super(itemview);

            // State list animators exist only on API 21 and later; older devices get no lift
            // animation.
            if (Build.VERSION.SDK_INT >= 21) {
                itemview.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getBaseContext(), R.animator.lift_on_touch));
            }

            roamIcon = (ImageView) itemview.findViewById(R.id.prefix_roamIcon);
            prefixText = (TextView) itemview.findViewById(R.id.prefix_prefixText);
            subIdText = (TextView) itemview.findViewById(R.id.prefix_subId);
            simIdText = (TextView) itemview.findViewById(R.id.prefix_simId);
            dragArea = (ViewGroup) itemview.findViewById(R.id.prefix_dragArea);
            clickArea = (ViewGroup) itemview.findViewById(R.id.prefix_clickArea);

            clickArea.setOnClickListener(this);

            // A touch down on the handle starts a drag at once and consumes the event. Other
            // actions return false so the helper can go on tracking the gesture.
            dragArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(SettingViewHolder.this);
                        return true;
                    }
                    return false;
                }
            });


        }

        @Override
        public void onClick(View v) {
            // Clicks are forwarded only from the click area, and only when a listener has been
            // set; otherwise nothing happens.
            if (v == clickArea) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        }
    }

}
