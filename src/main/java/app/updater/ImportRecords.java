/*
 * Fixed import definitions with storage ids 1 to 6, each matching one XML element. All of them key
 * on the id attribute except info, which keys on region. The Importer looks up each storage by
 * these ids.
 */
package app.updater;

import app.importer.Record;

/**
 * The rows of the junk database's import files, one kind per table: junk numbers, call
 * categories, categories, levels, organisations (the second archive) and the version info.
 */
public final class ImportRecords {

    public static final Record JUNK = new Record(1, "junk", "id");
    public static final Record CALL_CATEGORY = new Record(2, "ccat", "id");
    public static final Record CATEGORY = new Record(3, "cat", "id");
    public static final Record LEVEL = new Record(4, "level", "id");
    public static final Record ORG = new Record(5, "org", "id");
    public static final Record INFO = new Record(6, "info", "region");

    private ImportRecords() {
    }
}
