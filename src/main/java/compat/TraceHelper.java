/*
 * Wraps android.os.Trace section calls and does nothing below API 18. Begin and end calls must
 * still be paired on the same thread.
 */
package compat;

public final class TraceHelper {

    static public void beginSection(String sectionName) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            android.os.Trace.beginSection(sectionName);
        }
    }

    static public void endSection() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            android.os.Trace.endSection();
        }
    }
}
