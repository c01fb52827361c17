/*
 * Iterates the info table for a loader task, from the last record toward the first. open places a
 * cursor on the last record, and hasNext/next step backwards with hasPrevious and previousRecord.
 * hasNext also saves the cursor key, so a close followed by open resumes at that key instead of
 * the end. hasNext returns false until open has positioned a cursor and after close.
 */
package app.importer;

import android.os.Bundle;

import app.codec.ByteCodec;
import app.core.AbstractStorage;
import app.core.LmdbDatabase;
import app.core.Record;
import app.data.DataStore;
import app.lmdb.LmdbTable;

import java.io.IOException;
import java.util.Iterator;

/**
 * Junk db cursor reader for notices
 */
public final class InfoListReader implements JunkTask.Reader, Iterator<Record>
{
    public static final logging.Logger log = logging.LoggerFactory.getLogger("InfoListReader");

    public final LmdbDatabase database;
    public final Bundle args;

    public boolean started = false;
    public LmdbTable storage = null;
    public AbstractStorage.RecordCursor cursor = null;
    public byte[] cursorKey = null;

    /**
     * database stays null when DataStore has no instance or database 7 is missing. In that case
     * open does nothing and hasNext returns false.
     */
    public InfoListReader(Bundle args)
    {
        this.args = args;

        if (DataStore.getInstance() != null) {
            LmdbDatabase db = DataStore.getDatabase(7);
            database = db;
            if (db != null) {
                ByteCodec.toUtf8Bytes(database.getPrimaryField());
            }
        }
        else {
            database = null;
        }
    }

    /**
     * A fresh reader starts at moveToLast; a reopened one seeks the key saved by hasNext, so reading
     * resumes where it stopped.
     */
    @Override
    public final void open()
    {
        if (database != null) {
            LmdbTable.TableCursor cursor = null;
            storage = database.openStorage("InfoListReader", true, false);
            cursor = storage.openCursor(true);
            if (this.cursorKey == null) {
                cursor.moveToLast();
            }
            else {
                cursor.seek(this.cursorKey);
            }
            this.cursor = cursor;
            // started is set only after the cursor is positioned, and only when a database exists.
            started = true;
        }
    }

    @Override
    public final void close()
    {
        // started is cleared first so hasNext stops using the cursor before it is released.
        started = false;
        if (cursor != null) {
            AbstractStorage.RecordCursor  c = cursor;
            try {
                c.close();
            } catch (IOException ex) {
                // ignored
            }
            cursor = null;
        }

        if (storage != null) {
            storage.closeTable(false);
            storage = null;
        }
    }

    @Override
    public final Bundle getArgs()
    {
        return args;
    }

    @Override
    public final boolean hasNext()
    {
        if (started) {
            boolean result = cursor.hasPrevious();
            // remember the position so that the reader can be reopened there
            if (cursor.current == null) {
                // A null key makes the next open start again from moveToLast.
                cursorKey = null;
            }
            else {
                cursorKey = cursor.getKey();
            }

            return result;
        }
        else {
            return false;
        }
    }

    @Override
    public final Iterator<Record> iterator()
    {
        return this;
    }

    @Override
    public final Record next()
    {
        // Call only after hasNext returned true; it steps backwards, the same direction hasNext
        // checked.
        return cursor.previousRecord();
    }

    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException("remove() not supported in InfoListReader");
    }

    public static final class InfoListReaderFactory implements JunkTask.ReaderFactory
    {
        @Override
        public final JunkTask.Reader create(Bundle args)
        {
            // Each call gives a separate reader with its own cursor and saved key.
            return new InfoListReader(args);
        }
    }

}
