/*
 * Holds the user's tables as a lazily built, process-wide singleton made from the application's
 * user data path. The constructor builds each table with its primary field, then picks out the
 * number and name lists and the history by fixed array position, so the array order is what gives
 * each index its meaning. Writes go through write, which opens a storage for the task, writes one
 * record keyed by the UTF-8 bytes of the key and finishes the transaction.
 */
package app.data;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.core.Record;
import app.lmdb.LmdbTable;

import android.content.Context;
import android.content.Intent;

import base.ServiceStarter;
import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.service.UserDbService;

import java.util.Arrays;
import java.util.List;

/**
 * The user's databases, one LMDB table each under ObdaLioApplication.userDataPath: 0 black list,
 * 1 white list, 2 allowed numbers, 3 name list, 4 user junk list, 5 call history, 6 organisation
 * list, 7 tips, 8 reports. Numbers are keyed by "pn", names by "cn", history and reports by "ts",
 * tips by "id"; history is indexed by number and tips by date.
 */
public final class DataStore {

    public static DataStore instance = null;

    public final LmdbDatabase[] databases;
    /** The number and name lists. */
    public final List<LmdbDatabase> phoneTables;
    public final LmdbDatabase history;

    public DataStore(String dir) {
        // Each table's position here is its index for getDatabase and for the dbNum extra.
        // Inserting or reordering entries shifts every later index.
        databases = new LmdbDatabase[] {
            table(new LmdbDatabase(dir, "usrblack.db"), "pn"),
            table(new LmdbDatabase(dir, "usrwhite.db"), "pn"),
            table(new LmdbDatabase(dir, "junkexcl.db"), "pn"),
            table(new LmdbDatabase(dir, "cnblack.db"), "cn"),
            table(new LmdbDatabase(dir, "tmpblack.db"), "pn"),
            table(new LmdbDatabase(dir, "history.db", "historyidx.db", "pn", true), "ts"),
            table(new LmdbDatabase(dir, "usrorg.db"), "pn"),
            table(new LmdbDatabase(dir, "tips.db", "tipsidx.db", "date", true), "id"),
            table(new LmdbDatabase(dir, "report.db"), "ts"),
        };
        // Every table except history (5), tips (7) and reports (8).
        phoneTables = Arrays.asList(databases[0], databases[1], databases[2], databases[3], databases[4], databases[6]);
        history = databases[5];
    }

    private static LmdbDatabase table(LmdbDatabase db, String primaryField) {
        db.setPrimaryField(primaryField);
        return db;
    }

    /** Writes one record under key in its own write transaction. */
    private static void write(LmdbDatabase db, String task, Record record, String key) {
        LmdbTable table = db.openStorage(task, false, false);
        // Stays true unless the write returns normally. finish is then told the write failed when
        // it threw, and the exception still propagates.
        boolean failed = true;
        try {
            table.write(record, ByteCodec.toUtf8Bytes(key));
            failed = false;
        } finally {
            table.finish(failed);
        }
    }

    /** Null until the application has set its data paths. */
    public static DataStore getInstance() {
        // The first call that finds the path set builds the store. Before that, every call returns
        // null and nothing is cached.
        if (instance == null && ObdaLioApplication.userDataPath != null)
            instance = new DataStore(ObdaLioApplication.userDataPath);
        return instance;
    }

    /** @return the table of that index, or null when there is none */
    public static LmdbDatabase getDatabase(int index) {
        DataStore store = getInstance();
        if (store == null || index < 0 || index >= store.databases.length)
            return null;
        return store.databases[index];
    }

    /** Adds a call to the history, under its time stamp. */
    public static void addHistoryRecord(Record record, String ts) {
        write(getInstance().history, "AddHistory", record, ts);
    }

    /** Puts an entry on the user's junk list (4) under its number; its block pattern is rebuilt. */
    public static void upload(Record record) {
        // The key is the record's pn field. Afterwards the user database service is started with
        // dbNum 4 so that it processes this list.
        write(getDatabase(4), "Upload", record, record.buffer.getString("pn"));
        Context context = ObdaLioApplication.getAppContext();
        ServiceStarter.startService(context, new Intent(context, UserDbService.class)
                .setAction("com.obdalio.headuckblocker.ACTION_PROCESS_USERDB").putExtra("dbNum", 4));
    }
}
