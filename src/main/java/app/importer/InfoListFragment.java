/*
 * Shows the records of database 7 as a list of tip cards and lets the user clear their "new" flag.
 * A reader from createTask walks the table, bindView fills each card from the localized fields
 * picked by updateLocale, and a click opens the card's link and rewrites that record without its
 * "new" field. After a change the fragment writes the app_new_info preference and posts an
 * EventHub filter of kind 7 carrying 5. onEventMainThread answers that filter, or one carrying 4,
 * by reloading and telling a ListHost activity whether unread tips remain.
 */
package app.importer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import app.block.EventHub;
import app.block.JunkEvent;
import app.block.Prefs;
import app.codec.ByteCodec;
import app.core.AbstractStorage;
import app.core.Record;
import app.core.StoreException;
import app.core.LmdbDatabase;
import app.data.DataStore;
import app.dialogs.TipsDialog;
import app.lmdb.LmdbTable;
import app.ui.ListHost;
import app.ui.MenuConfig;
import app.ui.MenuItemConfig;

import java.io.IOException;
import java.util.HashMap;

/**
 * Fragment for displaying contents of the info (tips) database.
 */
public final class InfoListFragment extends BaseListFragment
{
    public static final logging.Logger log = logging.LoggerFactory.getLogger("InfoListFragment");

    /**
     * Field-name suffix for localized columns. It stays "Tc" until updateLocale runs, which
     * prepareArgs and buildArgs both call.
     */
    public String localeSuffix = "Tc";

    /** Builds menu config for the type corresponding to current fragment */
    @Override
    public final MenuConfig getMenuConfig()
    {
        // A single entry for the tips menu resource, marked not visible and with a null action.
        MenuConfig cfg = new MenuConfig();
        cfg.items = new MenuItemConfig[1];
        cfg.items[0] = new MenuItemConfig();
        cfg.items[0].menuRes = R.menu.tips;
        cfg.items[0].visible = false;
        cfg.items[0].action = null;
        return cfg;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for both handled ids, even when the about dialog is skipped because no
        // activity is attached. Any other id returns false so the event passes on to other
        // handlers.
        switch (item.getItemId())
        {
            case R.id.action_about_tips:
                if (getActivity() == null) {
                    break;
                }
                new TipsDialog().show(getFragmentManager(), "dialog_tips");
                break;
            case R.id.action_tips_mark_read:
                markAllUnreadTips();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Clears the "new" flag on records of database 7 in one cursor pass from the first record,
     * writing each changed record back through the cursor. The return for a missing database still
     * runs the finally block, so app_new_info is set to false and the kind-7 event is posted in
     * every case that reaches the finally. StoreException from any step is swallowed.
     */
    private void markAllUnreadTips()
    {
        LmdbTable storage = null;
        LmdbTable.TableCursor cursor = null;
        try {
            try {
                LmdbDatabase database = DataStore.getDatabase(7);
                if (database == null) {
                    return;
                }
                String primary = "new";

                storage = database.openStorage("MarkAllTipsRead", false, false);

                Record rec;
                byte[] newBytes;
                int count = 0;

                // The flag counts as set only when its stored bytes match the UTF-8 bytes of "Y"
                // exactly (compareBytes returns 0).
                byte[] yBytes = ByteCodec.toUtf8Bytes("Y");
                cursor = storage.openCursor(false);
                cursor.moveToFirst();
                while (cursor.hasNext())
                {
                    // nextRecord below runs whether or not putNext wrote the record, so every
                    // record is stepped over once.
                    rec = cursor.peekNext();
                    newBytes = rec.buffer.getBytes(primary);
                    if ((newBytes != null) && (ByteCodec.compareBytes(yBytes, newBytes) == 0)) {
                        // drop the "new" flag from the record
                        Record.RecordBuffer data = rec.buffer;
                        // When the map is null, it is created and loaded first, so the remove
                        // below acts on a populated map.
                        if (data.map == null) {
                            data.map = new HashMap<>();
                            data.buildMap();
                        }
                        data.dirty = true;
                        data.map.remove(primary);
                        cursor.putNext(rec);
                    }
                    cursor.nextRecord();
                    // count includes records that had no flag, so the cap limits records visited,
                    // not records changed.
                    count += 1;

                    // process at most 501 records in one pass
                    if (count > 500) {
                        break;
                    }
                }

            } finally {
                try {
                    if (cursor != null) {
                        // The variable is cleared before close so the cursor is not touched again
                        // even if close throws; the IOException is dropped.
                        AbstractStorage.RecordCursor  c = cursor;
                        cursor = null;
                        c.close();
                    }
                } catch (IOException ex) {
                    // ignored
                }

                if (storage != null) {
                    // The table is closed only after its cursor has been released above.
                    storage.closeTable(false);
                }

                // force immediate reload of new item status
                Prefs.put("app_new_info", false);
                // Kind 7 with the single int 5 is what onEventMainThread(EventFilter) matches to
                // reload the list and refresh the host's new-info state.
                EventHub.EventFilter ev = new EventHub.EventFilter(7);
                ev.addInt(5);
                EventHub.getInstance().post(ev);
            }
        } catch (StoreException ex) {
            // database errors are ignored
        }
    }

    /**
     * Field names are a base name plus localeSuffix; with suffix "En" the title comes from
     * "titleEn" and the subtitle from "subtitleEn", while "date" and "new" have no suffix. An
     * empty or missing title shows a fixed string resource, and an empty subtitle hides its view.
     */
    @Override
    public final void bindView(ExpandableViewHolder holder, Record rec, Bundle cookie)
    {
        InfoListItemHolder item = (InfoListItemHolder) holder;

        String titleField = "title" + localeSuffix;
        String title = rec.buffer.getString(titleField);
        if ((title == null) || (title.length() <= 0)) {
            item.titleView.setText(R.string.text_phone_anonymous_call);
        }
        else {
            item.titleView.setText(title);
        }

        String subtitleField = "subtitle" + localeSuffix;
        String subtitle = rec.buffer.getString(subtitleField);
        if ((subtitle == null) || (subtitle.length() <= 0)) {
            item.subtitleView.setVisibility(View.GONE);
        }
        else {
            item.subtitleView.setText(subtitle);
            item.subtitleView.setVisibility(View.VISIBLE);
        }

        String timeField = "date";
        item.timeView.setText(rec.buffer.getString(timeField));

        String newField = "new";
        String newFlag = rec.buffer.getString(newField);
        // Only the exact string "Y" shows the badge; any other value, null included, hides it,
        // which also clears a badge left on a recycled holder.
        if ((newFlag != null) && "Y".equals(newFlag)) {
            item.newView.setVisibility(View.VISIBLE);

            // tint the NEW badge background red
            Drawable background = getResources().getDrawable(R.drawable.round_corner_text);
            // MULTIPLY scales the drawable's colors by Red_700.
            background.setColorFilter(getResources().getColor(R.color.Red_700), PorterDuff.Mode.MULTIPLY);

            // Padding is saved and restored because setting a background can replace the view's
            // padding with the drawable's own.
            int padLeft = item.newView.getPaddingLeft();
            int padTop = item.newView.getPaddingTop();
            int padRight = item.newView.getPaddingRight();
            int padBottom = item.newView.getPaddingBottom();
            item.newView.setBackgroundDrawable(background);
            item.newView.setPadding(padLeft, padTop, padRight, padBottom);
        }
        else {
            item.newView.setVisibility(View.GONE);
        }

        // Kept on the holder for onItemClicked and getExpandedId.
        item.record = rec;
    }

    /**
     * Opens the record's localized link if there is one. When the record has an id and a "new"
     * value of "Y", it then rewrites the stored record without that field, scans the table for any
     * flag still set, and publishes the result through app_new_info and the kind-7 event.
     */
    @Override
    public final void onItemClicked(ExpandableViewHolder holder)
    {
        InfoListItemHolder item = (InfoListItemHolder) holder;
        if (getActivity() == null) {
            return;
        }

        String linkField = "link" + localeSuffix;
        String linkUri = item.record.buffer.getString(linkField);
        if ((linkUri != null) && (linkUri.length() > 0)) {
            // A failure to start the viewer, such as no activity for the URI, is swallowed so the
            // marking below still runs.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri));
                startActivity(intent);
            } catch (Exception ex)  {
                // link cannot be opened
            }
        }

        // mark tips as read
        String idField = "id";
        String primary = "new";
        String newFlag;
        String recId = item.record.buffer.getString(idField);
        // The checks here use the holder's copy of the record; the stored copy is read again and
        // checked before it is written.
        if (recId == null) {
            return;
        }
        newFlag = item.record.buffer.getString(primary);
        if (!"Y".equals(newFlag)) {
            return;
        }

        LmdbTable storage = null;
        boolean updated = false;
        LmdbTable.TableCursor cursor = null;

        try {
            try {
                LmdbDatabase database = DataStore.getDatabase(7);
                if (database == null) {
                    return;
                }

                Record rec;
                byte[] newBytes, keyBytes, yBytes = ByteCodec.toUtf8Bytes("Y");

                storage = database.openStorage("MarkTipsRead", false, false);
                // The UTF-8 bytes of the id field are the key for both this read and the write
                // below.
                rec = storage.read(ByteCodec.toUtf8Bytes(recId), false);
                newBytes = rec.buffer.getBytes(primary);
                if ((newBytes != null) && (ByteCodec.compareBytes(yBytes, newBytes) == 0)) {
                    // drop the "new" flag from the record
                    Record.RecordBuffer data = rec.buffer;
                    if (data.map == null) {
                        data.map = new HashMap<>();
                        data.buildMap();
                    }
                    data.dirty = true;
                    data.map.remove(primary);
                    keyBytes = ByteCodec.toUtf8Bytes(recId);
                    storage.write(rec, keyBytes);
                    updated = true;
                }
            } finally {
                if (storage != null) {
                    storage.closeTable(false);
                }
            }
        } catch (StoreException ex) {
            // database errors are ignored
        }

        // Nothing was written, so the preference and the event are left alone.
        if (!updated) {
            return;
        }

        boolean unread = false;
        storage = null;

        try {
            try {
                LmdbDatabase database = DataStore.getDatabase(7);
                if (database != null) {
                    byte[] newBytes;
                    byte[] yBytes = ByteCodec.toUtf8Bytes("Y");
                    storage = database.openStorage("CheckNewInfo", true, false);
                    cursor = storage.openCursor(false);
                    // Starts at moveToLast and walks with hasPrevious, stopping at the first record still
                    // flagged "Y".
                    cursor.moveToLast();
                    Record r;
                    while (cursor.hasPrevious())
                    {
                        r = cursor.previousRecord();
                        newBytes = r.buffer.getBytes(primary);
                        if ((newBytes != null) && (ByteCodec.compareBytes(yBytes, newBytes) == 0)) {
                            unread = true;
                            break;
                        }
                    }
                }

            } finally {
                try {
                    if (cursor != null) {
                        AbstractStorage.RecordCursor  c = cursor;
                        cursor = null;
                        c.close();
                    }
                } catch (IOException ex) {
                    // ignored
                }

                if (storage != null) {
                    storage.closeTable(false);
                }
            }
        } catch (StoreException ex) {
            // keep the unread status found so far
        }

        // The preference is written only when it differs, but the event is always posted so the
        // list reloads after the write. For example, if the clicked tip was the last flagged one,
        // unread stays false and app_new_info goes from true to false.
        boolean newInfo = Prefs.get("app_new_info", false);
        if (newInfo != unread) {
            Prefs.put("app_new_info", unread);
        }

        EventHub.EventFilter ev = new EventHub.EventFilter(7);
        ev.addInt(5);
        EventHub.getInstance().post(ev);
    }

    /**
     * Acts only on kind 7 with exactly one entry whose first value is 4 or 5. It reloads, then
     * passes the current app_new_info value to the activity if that activity is a ListHost and is
     * not finishing. With more than one entry pair stays null, so the event is ignored.
     */
    public void onEventMainThread(EventHub.EventFilter event)
    {
        if (event.kind == 7) {
            Pair<Integer, Object> pair = null;
            if (event.size() == 1) {
                pair = event.get(0);
            }
            if (pair != null && (pair.first.intValue() == 4 || pair.first.intValue() == 5)) {
                reloadData();
                boolean newInfo = Prefs.get("app_new_info", false);
                Activity activity = getActivity();
                if (activity != null && activity instanceof ListHost && !activity.isFinishing()) {
                    ((ListHost) activity).updateNewInfo(newInfo, this);
                }
            }
        }
    }

    public void onEventMainThread(JunkEvent event)
    {
        int type = event.type;
        int state = event.state;
        // && binds tighter than ||, so the test is (type 2 and state 3) or (type 6 and state 5).
        if (type == 2 && state == 3 || type == 6 && state == 5) {
            reloadData();
        }
    }

    @Override
    public final void onItemExpanded(ExpandableViewHolder holder)
    {
        InfoListItemHolder item = (InfoListItemHolder) holder;
    }

    // Holder to make item views recyclable
    public static final class InfoListItemHolder extends ExpandableViewHolder implements View.OnClickListener
    {
        public View innerLayout;
        public TextView titleView;
        public TextView subtitleView;
        public TextView timeView;
        public TextView newView;
        public Record record;

        public InfoListItemHolder(View v, ListAdapter.ItemClickListener clickListener)
        {
            // Clicks are wired to innerLayout with the holder as its tag, so the shared listener
            // can map the clicked view back to this holder; the holder's own onClick does nothing.
            super(v);
            innerLayout = v.findViewById(R.id.infolist_inner_layout);
            innerLayout.setOnClickListener(clickListener);
            innerLayout.setTag(this);
            titleView = (TextView) v.findViewById(R.id.infolist_title);
            subtitleView = (TextView) v.findViewById(R.id.infolist_subtitle);
            timeView = (TextView) v.findViewById(R.id.infolist_time);
            newView = (TextView) v.findViewById(R.id.infolist_new);
        }

        @Override
        public final void onClick(View v)
        {
        }

        /**
         * Valid only after bindView has set record.
         */
        @Override
        public final long getExpandedId()
        {
            return record.contentHash();
        }

        @Override
        public final void setExpanded(boolean expanded)
        {
        }
    }

    @Override
    public final JunkTask.ReaderFactory<? extends JunkTask.Reader> createTask()
    {
        // Each reader from this factory walks the info table from its last record toward its
        // first.
        return new InfoListReader.InfoListReaderFactory();
    }

    @Override
    public final int getLoaderId()
    {
        // info database
        return 7;
    }

    @Override
    public final ExpandableViewHolder createViewHolder(RecyclerView parent, ListAdapter.ExpandClickListener expandListener, ListAdapter.ItemClickListener clickListener)
    {
        // Inflated with no parent, so the inflater applies no layout params from a root.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_infolist, null, false);
        return new InfoListItemHolder(v, clickListener);
    }

    @Override
    public final Bundle prepareArgs(Bundle fragmentIntentArgs)
    {
        // The returned bundle is always empty; the call matters only for refreshing localeSuffix.
        Bundle args = new Bundle();
        updateLocale();
        return args;
    }

    @Override
    public final Bundle buildArgs()
    {
        Bundle args = new Bundle();
        updateLocale();
        return args;
    }

    @Override
    public final boolean usesEventBus()
    {
        return true;
    }

    /**
     * Maps the locale string resource to a suffix: "zh_hk" gives "Tc", "zh_cn" gives "Sc", and
     * anything else, null included, gives "En". It reads through the application's static
     * instance, so it needs no attached activity.
     */
    public final void updateLocale()
    {
        // picks the field suffix matching the database locale
        String locale = ObdaLioApplication.instance.getString(R.string.junkdb_locale);

        if ("zh_hk".equals(locale)) {
            localeSuffix = "Tc";
        }
        else if ("zh_cn".equals(locale)) {
            localeSuffix = "Sc";
        }
        else {
            localeSuffix = "En";
        }
    }

}
