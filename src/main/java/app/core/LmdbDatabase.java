package app.core;

import app.lmdb.LmdbTable;

public final class LmdbDatabase extends Database {

    public String path;
    
    public String username = null;
    public String password = null;
    public boolean secure = false;
    
    public LmdbDatabase(String prefix, String name) {
        super(name);
        path = prefix;
    }

    public LmdbDatabase(String prefix, String name, String username, String password, boolean secure) {
        this(prefix, name);
        this.username = username;
        this.password = password;
        this.secure = secure;
    }


    /**
     * Each call builds a new LmdbTable from the current path, dbName and primaryField. A later
     * setPrimaryField does not affect tables already opened.
     */
    @Override
    public final LmdbTable openStorage(String table, boolean ro, boolean create) {
        return new LmdbTable(
            table, 
            path, 
            dbName, 
            primaryField, 
            username, 
            password, 
            ro,
            create,
            secure
        );
    }

}
