/*
 * Reports whether the ring stream is muted, using an AudioManager call that exists from API 23.
 */
package audio;

import android.annotation.TargetApi;
import android.media.AudioManager;

/** Audio state queries. */
public final class AudioHelper {

    /** API 23 and later. */
    @TargetApi(23)
    public static boolean isRingMuted(AudioManager audioManager) {
        return audioManager.isStreamMute(AudioManager.STREAM_RING);
    }
}
