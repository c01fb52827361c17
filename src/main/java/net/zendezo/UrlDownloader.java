/*
 * Holds the response state that a subclass's connect fills in and turns the response body into a
 * readable stream. openStream places an ArchiveReader over the raw stream, with this object as its
 * progress callback. When the server declared gzip encoding, openStream puts a GZIP decoder above
 * that reader. onProgress rejects reading past a known contentLength and forwards the count and
 * the length to the listener, and closed marks a download that reported an error.
 */
package net.zendezo;

import logging.Logger;
import logging.LoggerFactory;
import app.archive.ArchiveReader;
import app.archive.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Shared download state. connect fills the response fields, openStream wraps the body, and
 * onProgress enforces the announced length.
 */
public abstract class UrlDownloader implements ProgressCallback {
	public static final Logger LOG = LoggerFactory.getLogger(
			"UrlDownloader");

	/**
	 * Holds -1 when the server gave no usable length, which turns off the limit in onProgress.
	 */
	public long contentLength;
	public String contentType, contentEncoding;
	public int responseCode;
	public final String userAgent;
	public InputStream inputStream;
	public boolean closed;
	public ArchiveReader limitedStream;
	public final DownloadListener listener;

	public UrlDownloader(DownloadListener listener) {
		super();
		this.userAgent = "AcmeCache/0.2.20 " + System.getProperty("http.agent");
		this.closed = false;
		this.limitedStream = null;
		this.listener = listener;
	}

	@Override
	public final void onProgress(long progress) throws IOException, InterruptedException {
		// For example, with contentLength 500 a progress of 500 is passed on, while 501 fails the
		// read with an IOException.
		if (this.contentLength != -1L && progress > this.contentLength) {
			throw new IOException("HTTP read error: Content length too long");
		} else {
			this.listener.onProgress(progress, this.contentLength);
		}
	}

	public final BufferedInputStream openStream() {
		if (this.closed) {
			return null;
		} else {
			this.limitedStream = new ArchiveReader(this.inputStream, this);
			BufferedInputStream stream = null;

			try {
				if ("gzip".equals(this.contentEncoding)) {
					// limitedStream stays below the decoder, so it sees the bytes as sent, which
					// are the bytes that contentLength counts.
					GZIPInputStream gzipStream = new GZIPInputStream(this.limitedStream);
					stream = new BufferedInputStream(gzipStream);
				} else {
					stream = new BufferedInputStream(this.limitedStream);
				}
			} catch (IOException e) {
				// GZIPInputStream reads the gzip header in its constructor, so a bad header lands
				// here; the method then returns null and closed stays set.
				this.listener.onError(e.getMessage());
				this.closed = true;
			}

			return stream;
		}
	}

	public final class MissingSslContextException extends IOException {
		public MissingSslContextException() {
			super("HTTPS connection requires SSLContext");
		}
	}

	public final class DownloadException extends IOException {
		public DownloadException(final String message) {
			super(message);
		}
	}
}
