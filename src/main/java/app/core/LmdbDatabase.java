/*
 * Describes an LMDB database at a file path, with an optional index database, index field and
 * dupSort flag. Each openStorage call builds a new LmdbTable from the fields as they are at that
 * moment.
 */
package app.core;

import app.lmdb.LmdbTable;

public final class LmdbDatabase extends Database {

    public String path;
    
    public String indexDbName = null;
    public String indexField = null;
    public boolean dupSortIndex = false;
    
    public LmdbDatabase(String path, String name) {
        super(name);
        this.path = path;
    }

    /**
     * Runs the two-argument constructor first, then sets the index settings.
     */
    public LmdbDatabase(String path, String name, String indexDbName, String indexField, boolean dupSortIndex) {
        this(path, name);
        this.indexDbName = indexDbName;
        this.indexField = indexField;
        this.dupSortIndex = dupSortIndex;
    }


    @Override
    public final LmdbTable openStorage(String contextName, boolean ro, boolean create) {
        return new LmdbTable(
            contextName, 
            path, 
            dbName, 
            primaryField, 
            indexDbName, 
            indexField, 
            ro,
            create,
            dupSortIndex
        );
    }

}
