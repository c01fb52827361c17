/*
 * Immutable description of one kind of import row: the element name to match, the attribute that
 * holds the key, and the storage id to write to.
 */
package app.importer;

/**
 * One kind of row in an import file: each XML element named element becomes a record, stored
 * under the value of its attribute keyField in the storage registered for id.
 */
public final class Record {

    public final int id;
    public final String element;
    public final String keyField;

    public Record(int id, String element, String keyField) {
        this.id = id;
        this.element = element;
        this.keyField = keyField;
    }
}
