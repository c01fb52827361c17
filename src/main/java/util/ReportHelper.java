/*
 * Copies fields from a form Record into two new records. buildRecord uses the report's names,
 * storing the number under both newtelno and pn and the category as newtype, and adds fixed
 * country and destination values; buildCategoryRecord keeps the form's own names. Optional fields
 * go through putIfSet, so an absent ccat or cn leaves no key at all.
 */
package util;

import app.core.Record;

import com.obdalio.headuckblocker.ReportSender;

/**
 * Turns a filled report form (pn, ts, cat, and ccat and cn when known) into the records the report
 * screens keep: the report for the server, in the fields of an automatic report, and the entry for
 * the user's junk list.
 */
public final class ReportHelper {

    /** @param ts the time the user sent the report, the report's key */
    public static Record buildRecord(Record form, String ts) {
        Record report = new Record();
        String pn = form.buffer.getString("pn");
        report.buffer.put("ts", ts, true);
        report.buffer.put("newtelno", pn, true);
        report.buffer.put("pn", pn, true);
        report.buffer.put("newtype", form.buffer.getString("cat"), true);
        putIfSet(report, "newCallCat", form.buffer.getString("ccat"));
        // The form's ts goes through formatLocalTime and is kept only if that returns non-null; it
        // is separate from the ts argument stored as the key.
        putIfSet(report, "newTime", ReportSender.formatLocalTime(form.buffer.getString("ts")));
        putIfSet(report, "cn", form.buffer.getString("cn"));
        report.buffer.put("Cty", "HKG", true);
        report.buffer.put("dest", "hkjunkcall", true);
        return report;
    }

    /** The number as an entry of the user's junk list (user db 4), keyed by "pn". */
    public static Record buildCategoryRecord(Record form, String ts) {
        Record entry = new Record();
        entry.buffer.put("pn", form.buffer.getString("pn"), true);
        entry.buffer.put("cat", form.buffer.getString("cat"), true);
        putIfSet(entry, "ccat", form.buffer.getString("ccat"));
        putIfSet(entry, "cn", form.buffer.getString("cn"));
        // The ts argument, not the form's ts, stamps the list entry.
        entry.buffer.put("ts", ts, true);
        return entry;
    }

    private static void putIfSet(Record record, String name, String value) {
        if (value != null) {
            record.buffer.put(name, value, true);
        }
    }
}
