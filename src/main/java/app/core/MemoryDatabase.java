/*
 * Keeps every record in one TreeMap shared by each MemoryStorage it opens; opening with create
 * empties that map first.
 */
package app.core;

import java.util.TreeMap;

public final class MemoryDatabase extends Database {

    public TreeMap<String, Record> map = new TreeMap<>();

    public MemoryDatabase(String name) {
        super(name);
    }

    @Override
    public final Storage openStorage(
        String contextName, 
        boolean ro, 
        boolean create
    ) {
        if (create)
            map.clear();

        return new MemoryStorage(dbName, primaryField, map);
    }

    @Override
    public final Database setPrimaryField(String fieldName) {
        primaryField = fieldName;
        return this;
    }

}
