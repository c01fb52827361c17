/*
 * Holds the call-log URI together with the projection and selection used on it; callers add the
 * sort order themselves.
 */
package importer;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The call log as the report screens read it: calls that came in, newest first.
 */
public final class CallLogContract {
    public static final Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;

    public static final class QueryParams {
        /**
         * _ID is included because SimpleCursorAdapter needs an _id column in its cursor.
         */
        public final String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.CACHED_NAME};
        /** Incoming, missed, voicemail, rejected and blocked calls; not outgoing ones. */
        public final String selection = CallLog.Calls.TYPE + " != " + CallLog.Calls.OUTGOING_TYPE;

        public QueryParams(ContentResolver contentResolver) {
        }
    }
}
