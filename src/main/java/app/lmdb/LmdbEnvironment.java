package app.lmdb;

import app.codec.ByteCodec;
import app.core.StoreException;
import logging.Logger;
import logging.LoggerFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.fusesource.lmdbjni.Constants;
import org.fusesource.lmdbjni.Database;
import org.fusesource.lmdbjni.Env;
import org.fusesource.lmdbjni.LMDBException;
import org.fusesource.lmdbjni.Transaction;

/**
 * LMDB database access
 */
public final class LmdbEnvironment
{
    public static final Logger LOG = LoggerFactory.getLogger("LMDBEnv");
    /**
     * One shared state per path across all instances. It is read and changed only while holding
     * lock.
     */
    public static HashMap<String, EnvironmentState> openEnvironments = new HashMap<>();
    public static final Object lock = new Object();

    /**
     * Set to null by close().
     */
    public EnvironmentState envState = null;
    public String path;
    /**
     * Key into envState.transactions. Instances with the same context name share one transaction
     * handle.
     */
    public String contextName;

    public static final class TransactionHandle
    {
        // Transaction handle
        public Transaction txn;
        // Reference count
        public volatile int refCount;
        // Flag set for write transactions
        public final boolean writable;

        public TransactionHandle(Transaction txn, boolean writable)
        {
            this.txn = txn;
            // Starts at zero; every caller increments it right after creating or fetching the
            // handle.
            this.refCount = 0;
            this.writable = writable;
        }

        /**
         * Release the transaction, decrease reference counter
         *
         * @param rollback true to abort a write transaction on last release, false for commit
         * @return reference counter
         */
        public final int release(boolean rollback)
        {
            synchronized (this)
            {
                refCount--;
            }

            // The last holder ends the transaction. Read transactions are always committed; write
            // transactions are aborted only when rollback is true.
            if (refCount == 0)
            {
                if (txn != null)
                {
                    if (writable && rollback)
                    {
                        txn.abort();
                    }
                    else
                    {
                        txn.commit();
                    }
                }
                // Cleared so the ended transaction is not used or ended again through this handle.
                txn = null;
            }

            return refCount;
        }
    }

    // Environments are created per path
    // and reused (environment is thread safe)
    public static final class EnvironmentState
    {
        public Env env;
        public volatile int refCount;

        // Number of active write transactions
        public volatile int writers = 0;

        // Transactions per context
        public HashMap<String, TransactionHandle> transactions = new HashMap<>();

        // Databases in environment
        public HashMap<String, Database> databases = new HashMap<>();

        // Meta database
        public Database metaDb = null;


        public EnvironmentState(Env env)
        {
            this.env = env;
            // The LmdbEnvironment that creates the state holds the first reference.
            this.refCount = 1;
        }

        public final void close()
        {
            // Each handle is released until its count reaches zero, so pending write transactions
            // are committed rather than aborted before the Env is closed.
            for (Map.Entry<String, TransactionHandle> entry : transactions.entrySet())
            {
                while (true)
                {
                    // Release transaction
                    if (entry.getValue().release(false) <= 0)
                    {
                        break;
                    }
                }
            }

            if (env != null)
            {
                env.close();
                env = null;
            }

            // The maps are dropped, so this state must not be used after close.
            transactions = null;
            databases = null;
        }

        /**
         * Open database, re-using an already opened one
         *
         * @param dbName name of database
         * @param createIfNotFound Create database if it does not exist
         * @param dupSort Duplicates allowed
         * @return database handle
         */
        public final synchronized Database openDatabase(String dbName, boolean createIfNotFound,
            boolean dupSort)
        {
            // Handles are cached by name. A later call returns the cached handle and ignores the
            // flags it passes.
            Database db = databases.get(dbName);
            if (db == null)
            {
                try
                {
                    int flags = 0;

                    if (createIfNotFound)
                    {
                        flags |= Constants.CREATE;
                    }
                    if (dupSort)
                    {
                        flags |= Constants.DUPSORT;
                    }

                    // Open named database
                    db = openNamedDatabase(flags, dbName);
                }
                catch (LMDBException exception)
                {
                    throw new StoreException("Database open error, dbName=" + dbName, exception);
                }

                // Null comes from openNamedDatabase when no write transaction could be obtained.
                if (db == null)
                {
                    throw new StoreException("Database open returned null, dbName=" + dbName);
                }

                // Cache opened database for further re-use
                databases.put(dbName, db);
            }

            return db;
        }

        /**
         * With the given options, open a database and commit a txn.
         * A write transaction is used when Constants.CREATE is set,
         * otherwise a read transaction.
         *
         * @param options Options
         * @param dbName Database name
         * @return database handle, null when no write transaction could be obtained
         */
        public final Database openNamedDatabase(int options, String dbName)
        {
            synchronized (this)
            {
                TransactionHandle txnHandle = null;
                boolean commited = false;
                try
                {
                    // Creating a database changes the environment, so it needs the single writer
                    // slot. Opening an existing one needs only a read transaction.
                    if ((options & Constants.CREATE) != 0)
                    {
                        // Create database transaction for DB write
                        txnHandle = beginWriteTransaction();
                    }
                    else
                    {
                        // Read transaction is enough when not creating
                        synchronized (this)
                        {
                            Transaction txn = env.createReadTransaction();
                            txnHandle = new TransactionHandle(txn, false);
                        }
                    }

                    Database result = null;
                    if (txnHandle != null)
                    {
                        synchronized (txnHandle)
                        {
                            // Counted so that the release below brings the count back to zero and
                            // ends the transaction.
                            txnHandle.refCount++;
                        }

                        // Open database, now in transaction
                        result = env.openDatabase(txnHandle.txn, dbName, options);
                        // Reached only if openDatabase did not throw. An exception leaves commited
                        // false, so a write transaction is aborted instead of committed.
                        commited = true;
                    }
                    return result;
                }
                finally
                {
                    // Release ends the transaction first, then releaseTransaction frees the writer
                    // slot. The inner finally frees the slot even if commit or abort throws.
                    if (txnHandle != null)
                    {
                        try
                        {
                            txnHandle.release(!commited);
                        } finally
                        {
                           releaseTransaction(txnHandle);
                        }
                    }
                }
            }
        }


        /**
         * Create write transaction.
         * Only one write transaction is allowed at a time.
         *
         * @return write transaction, null when interrupted
         */
        public final synchronized TransactionHandle beginWriteTransaction()
        {
            // Waits on this state's monitor until releaseTransaction signals a free slot.
            while (writers != 0)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }

                // Slot still taken after wake-up: wait again
                if (writers > 0)
                {
                    continue;
                }
            }

            Transaction txn = env.createWriteTransaction();
            TransactionHandle txnHandle = new TransactionHandle(txn, true);

            // The caller must pass this handle to releaseTransaction afterwards, or later writers
            // keep waiting.
            writers++;

            return txnHandle;
        }

        /**
         * Release transaction used by writer
         *
         * @param txnHandle transaction handle to release
         */
        public final synchronized void releaseTransaction(TransactionHandle txnHandle)
        {
            // Read handles hold no slot, so only writable ones decrement writers and wake one
            // waiter.
            if (txnHandle.writable)
            {
                writers--;
                // Notify we have empty slot
                notify();
            }
        }
    }

    /**
     * Open or re-use the environment at the given path.
     *
     * @param contextName transaction context name
     * @param path database directory
     */
    public LmdbEnvironment(String contextName, String path)
    {
        this.path = path;
        this.contextName = contextName;

        boolean success = false;
        // Holding lock makes the lookup and insert into openEnvironments atomic, so two instances
        // for the same path share one Env.
        synchronized (lock)
        {
            // Start database and define tables
            envState = openEnvironments.get(path);
            if (envState == null)
            {
                Env env = null;
                try
                {
                    // Limits are set before open(): at most 16 named databases and a map size of
                    // 100 * 1048576 = 104857600 bytes.
                    env = new Env();

                    // Maximum number of databases
                    env.setMaxDbs(16);

                    // Map size is 100MB
                    env.setMapSize(100 * 1048576);

                    // Check if exists location and create if not
                    File dbLocation = new File(path);
                    // A missing directory is created together with its parents. An existing plain
                    // file at the path is rejected.
                    if (!dbLocation.exists())
                    {
                        if (!dbLocation.mkdirs())
                        {
                            throw new StoreException("Cannot create directory for database, path=" + path);
                        }
                    }
                    else if (!dbLocation.isDirectory())
                    {
                        throw new StoreException("Cannot create directory, file with the same name existss, path=" + path);
                    }

                    try
                    {
                        // Open database environment and make handle thread
                        // application managed (we do transaction handling)
                        env.open(path, Constants.NOTLS);
                    }
                    catch (LMDBException exception)
                    {
                        throw new StoreException("Database environment init error, path=" + path, exception);
                    }
                    // The meta database is opened with CREATE, so the first open takes the writer
                    // slot.
                    envState = new EnvironmentState(env);

                    // Open or create metadata database
                    envState.metaDb = envState.openDatabase("meta", true, false);

                    success = true;
                }
                finally
                {
                    // Only a fully initialised state is registered. If initialisation fails after
                    // the state exists, it is closed so its Env is released; before that, the Env
                    // itself is closed.
                    if (success)
                    {
                        openEnvironments.put(path, envState);
                    }
                    else if (envState != null)
                    {
                        envState.close();
                        envState = null;
                    }
                    else if (env != null)
                    {
                        env.close();
                    }
                }
            }
            else
            {
                // Counts this instance so the Env stays open until the last close().
                synchronized (envState)
                {
                    envState.refCount++;
                }
            }
        }
    }

    /**
     * Release this environment, closing it when no longer referenced.
     */
    public final void close()
    {
        // A second close() throws here, because envState is set to null at the end.
        if (envState == null)
        {
            throw new StoreException("Close environment : null envStruct encountered");
        }

        synchronized (lock)
        {
            if (envState != null)
            {
                int refCount = 0;
                synchronized (envState)
                {
                    envState.refCount--;
                    // The last reference closes the Env and removes the path entry, so the next
                    // constructor for this path opens a fresh Env.
                    if (envState.refCount == 0)
                    {
                        envState.close();
                    }
                    refCount = envState.refCount;
                }
                if (refCount == 0)
                {
                    openEnvironments.remove(path);
                }
            }
        }

        envState = null;
    }

    /**
     * Release the transaction of this context.
     *
     * @param txn transaction to close
     * @param rollback true to abort a write transaction on last release
     */
    public final void closeTransaction(Transaction txn, boolean rollback)
    {
        if (txn == null)
        {
            throw new StoreException("Attempt to close a null transaction");
        }

        synchronized (envState)
        {
            TransactionHandle handle = envState.transactions.get(contextName);
            if (handle == null)
            {
                throw new StoreException("Context not found in closing transaction");
            }

            // The given transaction must be the one held by this context, so one context cannot
            // end another's transaction.
            if (handle.txn != txn)
            {
                throw new StoreException("Closing a different transaction than the transaction in context");
            }

            // Release transaction
            if (handle.release(rollback) == 0)
            {
                // Remove context when no longer referenced
                envState.transactions.remove(contextName);
                // The writer slot is freed only when the last reference for this context is
                // released.
                envState.releaseTransaction(handle);
            }
        }
    }

    /**
     * Read a value from the meta database.
     *
     * @param contextName transaction context name
     * @param key meta key
     * @return value, or null when not found or not decodable
     */
    public final String getMeta(String contextName, String key)
    {
        if (envState == null || envState.env == null)
        {
            throw new StoreException("getMeta: environment error");
        }

        if (contextName == null)
        {
            throw new StoreException("Null context in getMeta");
        }

        // Get transaction handle, if exists, under the lock the writers of the map hold
        TransactionHandle txnHandle;
        synchronized (envState)
        {
            txnHandle = envState.transactions.get(contextName);
        }
        // Reads use the transaction the context already holds, so one must be acquired first.
        if (txnHandle != null && envState.metaDb != null)
        {
            // The key is encoded as UTF-8, and the stored value is decoded as UTF-8.
            byte[] keyBytes = ByteCodec.toUtf8Bytes(key);
            byte[] data = envState.metaDb.get(txnHandle.txn, keyBytes);

            if (data != null)
            {
                try
                {
                    // Every Java platform must support UTF-8, so the catch below is not expected
                    // to run.
                    return new String(data, "UTF-8");
                }
                catch (UnsupportedEncodingException exception)
                {
                    // Value cannot be decoded, null is returned
                }
            }
        }
        else if (txnHandle == null)
        {
            throw new StoreException("No transaction in context while accessing meta info");
        }
        else
        {
            throw new StoreException("metaDb not initialised in context={} while accessing meta info");
        }

        return null;
    }

    /**
     * Get the read transaction of this context, creating it if required.
     *
     * @return read transaction
     */
    public final Transaction acquireReadTransaction()
    {
        if (envState == null || envState.env == null)
        {
            throw new StoreException("Create read txn: environment error");
        }

        // Implementation notes:
        // One transaction per context is used
        String myContext = contextName;

        synchronized (envState)
        {
            TransactionHandle handle = null;
            if (myContext != null)
            {
                handle = envState.transactions.get(myContext);
            }

            // Returns whatever transaction the context already holds, read or write. Each call
            // raises the count and needs a matching closeTransaction.
            if (handle == null)
            {
                synchronized (envState)
                {
                    Transaction txn = envState.env.createReadTransaction();
                    handle = new TransactionHandle(txn, false);
                }
                envState.transactions.put(myContext, handle);
            }

            if (myContext != null)
            {
                synchronized (handle)
                {
                    // Increase refCount as context is created
                    handle.refCount++;
                }
            }

            return handle.txn;
        }
    }

    /**
     * Initialize context. Create or re-use transaction handle if possible.
     *
     * @return write transaction, null when none could be obtained
     */
    public final Transaction acquireWriteTransaction()
    {
        if (envState == null || envState.env == null)
        {
            throw new StoreException("Create write txn: environment error");
        }

        // Implementation notes:
        // One transaction per context is used
        String myContext = contextName;
        TransactionHandle txnHandle = null;
        synchronized (envState)
        {
            if (myContext != null)
            {
                // Get transaction of the context
                txnHandle = envState.transactions.get(myContext);

                if (txnHandle != null && !txnHandle.writable)
                {
                    throw new StoreException("Cannot create write transaction in the current context " + myContext);
                }
            }

            // Check if transaction available or create one
            if (txnHandle == null)
            {
                // May block until the writer slot is free. Null is passed on to the caller when no
                // slot is obtained.
                txnHandle = envState.beginWriteTransaction();
            }

            // Each call raises the count, so each one needs its own closeTransaction.
            if (myContext != null && txnHandle != null)
            {
                synchronized (txnHandle)
                {
                    // Increase refCount as context is created
                    txnHandle.refCount++;
                }

                // Save the context if created
                envState.transactions.put(myContext, txnHandle);
            }
        }

        return txnHandle != null ? txnHandle.txn : null;
    }

    /**
     * Open database in environment
     *
     * @param dbName name of database to create (if required)
     * @param createIfNotFound Create database if it does not exist
     * @param dupSort Duplicates allowed
     * @return database handle
     */
    public final Database openDatabase(String dbName, boolean createIfNotFound,
        boolean dupSort)
    {
        if (envState == null || envState.env == null)
        {
            throw new StoreException("Open database: environment error, dbName="
                + dbName);
        }

        // Delegates to the shared state, so database handles are cached per path rather than per
        // instance.
        return envState.openDatabase(dbName, createIfNotFound, dupSort);
    }
}
