/*
 * Base for a named database that opens Storage handles by context name, a read-only flag and a
 * create flag. Its primary field can be changed, and the setter can be chained.
 */
package app.core;

public abstract class Database {

    public String dbName;

    /**
     * Defaults to "id". Storages receive the current value when opened.
     */
    public String primaryField = "id";

    public Database(String name) {
        dbName = name;
    }

    public String getPrimaryField() {
        return primaryField;
    }

    public abstract Storage openStorage(
        String contextName, 
        boolean ro, 
        boolean create
    );

    /**
     * Returns this so calls can be chained.
     */
    public Database setPrimaryField(String indexName) {
        primaryField = indexName;
        return this;
    }

}
