/*
 * Ends calls through the public TelecomManager API instead of the hidden path, declaring API level
 * 28.
 */
package block;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;

/**
 * API 28 and later: ends the call through TelecomManager, with ANSWER_PHONE_CALLS.
 */
@TargetApi(28)
public final class ModernTelephonyAccess extends BaseTelephonyAccess {

    public ModernTelephonyAccess(Context context) {
        super(context, 28);
    }

    @Override
    public boolean isAvailable() {
        // Available only when the telecom service exists and ANSWER_PHONE_CALLS is granted, which
        // endCall needs.
        return context.getSystemService(Context.TELECOM_SERVICE) != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean vetoesEndCall() {
        // Returns endCall's own result, so a call that could not be ended lets the ITelephony path
        // run.
        return ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
    }
}
