/*
 * Holds process-wide static state for the junk-number database. getDatabase builds or adopts the
 * shared JunkManager with its LMDB stores and registers an event listener. loadTables copies three
 * stores into in-memory HashMaps keyed by UTF-8 strings. lookupName calls loadTables before every
 * read, and loadTables returns early unless the locale changed, no load has succeeded yet, or the
 * listener set the loaded flag. The listener and the lookup path communicate only through that
 * static flag, which loadTables clears each time it runs.
 */
package app.data;

import app.text.MiscHelpers;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import app.block.BlockDisplayUtils;
import app.block.EventHub;
import app.block.JunkEvent;
import app.core.LmdbDatabase;
import app.core.MemoryDatabase;
import app.core.Record;
import app.core.StoreException;
import app.lmdb.LmdbTable;
import app.updater.JunkManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import logging.Logger;
import logging.LoggerFactory;

public final class JunkDbManager {
    public static final Logger logger = LoggerFactory.getLogger("JunkDbManager");

    /**
     * Null until the first getDatabase call; this class never clears it afterwards, so the
     * listener below is registered by this class at most once.
     */
    public static JunkManager database = null;

    /**
     * loadTables fills these from the call category store, the category store and the level store,
     * in that order; a reload assigns new maps rather than clearing these.
     */
    public static HashMap<String, Record> junkTable;
    public static HashMap<String, Record> categoryTable;
    public static HashMap<String, Record> levelTable;
    /**
     * Set by the event listener to mark a pending reload; loadTables reads it and then clears it.
     */
    public static boolean loaded = false;
    /**
     * Becomes true only after all three stores were read without an exception, so a StoreException
     * leaves it false and the next lookup retries.
     */
    public static boolean tablesLoaded = false;
    public static String locale = null;
    /**
     * Record field names; loadTables rebuilds both from the locale resource so lookupName reads
     * the name for the current locale.
     */
    public static String nameKey = "name.en_us";
    public static String descKey = "desc.en_us";

    public static JunkManager getDatabase() {
        if (database == null) {
            String repoPath = ObdaLioApplication.dataPath;
            // Build the shared manager and its database files on first use
            if (JunkManager.instance == null) {
                JunkManager manager = new JunkManager();
                manager.junkDb = new LmdbDatabase(repoPath, "junk.db", "junkidx.db", "pn", false);
                manager.callCategoryDb = new LmdbDatabase(repoPath, "ccat.db");
                manager.categoryDb = new LmdbDatabase(repoPath, "cat.db");
                manager.levelDb = new LmdbDatabase(repoPath, "level.db");
                MemoryDatabase versionHash = new MemoryDatabase("version.hash");
                versionHash.primaryField = "region.HKG";
                manager.memoryDatabase = versionHash;
                manager.orgDb = new LmdbDatabase(repoPath, "org.db", "orgidx.db", "pns", false);
                manager.initialized = true;
                JunkManager.instance = manager;
            }
            // Reuses JunkManager.instance if something built it earlier, but the server settings
            // are overwritten either way.
            database = JunkManager.instance;
            database.baseUrl = ObdaLioApplication.baseUrl;
            database.trustedKeys = ObdaLioApplication.context.getString(R.string.update_server_pin);
            database.trustedKeyHashes = ObdaLioApplication.context.getString(R.string.update_server_pin_hashes).split(",");
            // Registered right after database is assigned, inside the null check, so repeated
            // getDatabase calls do not add more listeners.
            EventHub.getInstance().addListener(new EventListener() {
                @Override
                public void onEvent(JunkEvent event) {
                    // Only events with type 2 and state 1 trigger a refresh: the cached number
                    // type maps are cleared and nulled, then ensureCategories is called.
                    if (event.type == 2
                            && event.state == 1) {

                        // Tables are reloaded on the next lookup
                        loaded = true;
                        if (BlockDisplayUtils.numberTypes != null) {
                            BlockDisplayUtils.numberTypes.clear();
                            BlockDisplayUtils.numberTypes = null;
                        }
                        if (BlockDisplayUtils.numberTypeIndex != null) {
                            BlockDisplayUtils.numberTypeIndex.clear();
                            BlockDisplayUtils.numberTypeIndex = null;
                        }
                        BlockDisplayUtils.ensureCategories();

                    }
                }
            });

        }
        return database;
    }

    public static void loadTables() {
        LmdbTable junkDatabase = null;
        LmdbTable categoryDatabase = null;
        LmdbTable levelDatabase = null;
        try {
            boolean forceReload = false;

            String selectedLocale = ObdaLioApplication.context.getString(R.string.junkdb_locale);
            // Example: on the first call locale is null and tablesLoaded is false, so a reload is
            // forced; later calls with the same locale resource and no pending event return early.
            if (locale == null || !locale.equals(selectedLocale)) forceReload = true;
            if (!tablesLoaded) forceReload = true;
            if (loaded) forceReload = true;
            // Cleared before the early return so one event causes one reload rather than a reload
            // on every later lookup.
            loaded = false;
            if (!forceReload) return;

            // The new maps are assigned before any store is opened, so a failure part-way leaves
            // partly filled maps while tablesLoaded stays false.
            junkTable = new HashMap<>();
            categoryTable = new HashMap<>();
            levelTable = new HashMap<>();

            locale = ObdaLioApplication.context.getString(R.string.junkdb_locale);
            nameKey = MiscHelpers.concatStrings("name.", locale);
            descKey = MiscHelpers.concatStrings("desc.", locale);

            // The finally block closes whichever of these stores were opened, in reverse order.
            junkDatabase = getDatabase().callCategoryDb.openStorage("LoadJunkTables", true, false);
            categoryDatabase = getDatabase().categoryDb.openStorage("LoadJunkTables", true, false);
            levelDatabase = getDatabase().levelDb.openStorage("LoadJunkTables", true, false);

            LmdbTable.TableCursor r = junkDatabase.openCursor(false);
            r.moveToFirst();
            while (r.hasNext()) {
                Record row = r.nextRecord();
                // Keys are decoded as UTF-8 so they match String keys such as the e164 number
                // passed to lookupName.
                junkTable.put(new String(r.getKey(), "UTF-8"), row);
            }
            // A failed close is ignored so the remaining tables still load.
            try {
                r.close();
            } catch (IOException e) {
            }

            r = categoryDatabase.openCursor(false);
            r.moveToFirst();
            while (r.hasNext()) {
                Record row = r.nextRecord();
                categoryTable.put(new String(r.getKey(), "UTF-8"), row);
            }
            try { r.close(); } catch (IOException e) { }

            r = levelDatabase.openCursor(false);
            r.moveToFirst();
            while (r.hasNext()) {
                Record row = r.nextRecord();
                levelTable.put(new String(r.getKey(), "UTF-8"), row);
            }
            try { r.close(); } catch (IOException e) { }

            tablesLoaded = true;
        } catch(UnsupportedEncodingException ex1) {
        } catch (StoreException ex) {
        } finally {
            if (levelDatabase != null) levelDatabase.closeTable(false);
            if (categoryDatabase != null) categoryDatabase.closeTable(false);
            if (junkDatabase != null) junkDatabase.closeTable(false);
        }
    }

    /**
     * Returns the name field for the current locale from the record keyed by e164, or null when
     * there is no such record; it may reload all tables first.
     */
    public static String lookupName(String e164) {
        loadTables();
        Record r = junkTable.get(e164);
        if(r != null) return r.buffer.getString(nameKey);
        else return null;
    }

    /**
     * Implemented anonymously in getDatabase and registered with EventHub.
     */
    public interface EventListener {
        /**
         * Callback for a junk event
         *
         * @param event      JunkEvent object containing information of the event
         */
        void onEvent(JunkEvent event);
    }
}
