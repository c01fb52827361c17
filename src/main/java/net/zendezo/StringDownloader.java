/*
 * Fetches a text document over HTTP or HTTPS and returns at most 61024 chars of it, decoded as
 * UTF-8. download builds an HttpDownloader with an inner listener that copies any error message
 * into lastError. It gives the downloader a default TLS context, connects while allowing an
 * unknown length, and reads the body through openStream. A failed connection makes download return
 * null with lastError set; after a success, finalUrl holds the URL reached after redirects.
 */
package net.zendezo;

import logging.Logger;
import logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class StringDownloader {
    public static final Logger LOG = LoggerFactory.getLogger(
            "UrlStringDL");
    /**
     * Reset at each download call and written only by StringDownloadListener.onError.
     */
    public String lastError;
    /**
     * Keeps the value from the last successful call when a later download fails.
     */
    public URL finalUrl;

    public StringDownloader() {
        super();
        this.lastError = null;
        this.finalUrl = null;
    }

    public final String download(final String address) throws IOException {
        HttpDownloader downloader = null;
        InputStream stream = null;
        InputStreamReader reader = null;
        String result = null;
        boolean connected;

        try {
            StringDownloadListener listener = new StringDownloadListener();
            this.lastError = null;
            downloader = new HttpDownloader(address, listener);

            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source make init use the platform
                // defaults, so server certificates are checked against the default trust store.
                context.init(null, null, null);
                downloader.sslContext = context;
            } catch (NoSuchAlgorithmException | KeyManagementException | IllegalArgumentException e) {
            }

            // true permits a missing Content-Length, but a declared length above 1000000 still
            // fails.
            connected = downloader.connect(true);
            if (connected) {
                stream = downloader.openStream();
                // The body is always decoded as UTF-8, whatever charset contentType names.
                reader = new InputStreamReader(stream, "UTF-8");
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[1024];
                int total = 0;

                // Stops reading once more than 60000 chars have been received
                do {
                    // The limit is checked after each append, so up to one more buffer is kept: at
                    // exactly 60000 chars another read of 1024 gives 61024, the most this can
                    // return.
                    int read = reader.read(buffer);
                    if (read < 0) {
                        break;
                    }

                    builder.append(buffer, 0, read);
                    total += read;
                } while (total <= 60000);

                this.finalUrl = downloader.url;
                result = builder.toString();
            }
        } catch (Throwable e) {
            // Any failure releases the connection and streams and is then rethrown unchanged;
            // precise rethrow lets it pass as the declared IOException or as an unchecked type.
            if (downloader != null) {
                downloader.disconnect();
            }

            if (reader != null) {
                reader.close();
            }

            if (stream != null) {
                stream.close();
            }

            throw e;
        }

        // Disconnects before closing the reader; disconnect calls onComplete unless an error
        // marked the download closed.
        downloader.disconnect();
        if (connected) {
            reader.close();
            if (stream != null) {
                stream.close();
            }
        }

        return result;
    }

    /**
     * An inner class, so onError writes the lastError of the StringDownloader that created it;
     * progress and completion are ignored.
     */
    public final class StringDownloadListener implements DownloadListener {
        @Override
        public final void onProgress(long progress, long length) {
        }

        @Override
        public final void onComplete() {
        }

        @Override
        public final void onError(String message) {
            lastError = message;
        }
    }
}
