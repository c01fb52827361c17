/*
 * Callbacks through which a download reports its progress, its completion and its errors.
 */
package net.zendezo;

public interface DownloadListener {
    void onProgress(long progress, long length) throws InterruptedException;
    void onComplete();

    /** @param message the error */
    void onError(String message);
}
