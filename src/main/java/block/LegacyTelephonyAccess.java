/*
 * Keeps the base behaviour, unavailable and never vetoing, and only records API level 26.
 */
package block;

import android.content.Context;

/**
 * API 26 and later without the call-log permission group: TelecomManager cannot end calls there,
 * so the hidden ITelephony path stays.
 */
public final class LegacyTelephonyAccess extends BaseTelephonyAccess {

    public LegacyTelephonyAccess(Context context) {
        super(context, 26);
    }
}
