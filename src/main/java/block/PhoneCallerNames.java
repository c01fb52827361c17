/*
 * Queries the contacts provider's PhoneLookup filter URI for one number and returns the first
 * display name.
 */
package block;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

/**
 * Finds the contact name of a phone number.
 */
public final class PhoneCallerNames {

    /** The display name, or null when the number is no contact or contacts can't be read. */
    public static String lookupName(Context context, String number) {
        // Returns null before any query when the number is null or empty or READ_CONTACTS is not
        // granted.
        if (context == null || number == null || number.length() == 0
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The number is URI-encoded so characters such as '+' or '#' stay within one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // Only the first matching row is used when several contacts share the number.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            DeviceInterface.LOG.ex(e);
        } finally {
            // Closed in finally on every path, including the return inside try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
