/*
 * Opens an HTTP or HTTPS connection for the download state kept in UrlDownloader, following 301
 * and 302 redirects itself and filling the response fields only for a final 200 reply. A caller
 * builds it with an address and sets sslContext, which every HTTPS hop needs. The caller then
 * calls connect and, when it returns true, reads through openStream before calling disconnect. A
 * failure inside connect goes to the listener's onError and sets closed. A set closed later makes
 * disconnect skip onComplete and makes openStream return null.
 */
package net.zendezo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpDownloader extends UrlDownloader {
    /**
     * Must be set before connect whenever any hop uses HTTPS; otherwise connect reports
     * MissingSslContextException and returns false.
     */
    public SSLContext sslContext = null;

    public final String accessToken;
    /**
     * Holds the connection of the latest hop; disconnect releases it and resets it to null.
     */
    public HttpURLConnection connection = null;
    /**
     * Starts as the given address and is replaced by each redirect target, so after connect it
     * names the URL that answered.
     */
    public URL url;

    public HttpDownloader(final String address, final String accessToken, DownloadListener listener) {
        super(listener);

        // A malformed address is rethrown through sneakyThrow, so its MalformedURLException
        // escapes this constructor without a throws clause.
        try {
            this.accessToken = accessToken;
            this.url = new URL(address);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * No access token is ever sent for downloads made this way, and a malformed address surfaces
     * as the declared checked exception.
     */
    public HttpDownloader(final String address, StringDownloader.StringDownloadListener listener)
            throws MalformedURLException {
        super(listener);
        this.accessToken = null;
        this.url = new URL(address);
    }

    public final void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        // closed is set when connect or openStream reported an error, so onComplete follows only a
        // download that reported none.
        if (!this.closed) {
            this.listener.onComplete();
        }
    }

    /**
     * Returns true only when the redirect chain ends in a 200 reply within the size limits;
     * allowUnknownLength lets a missing Content-Length, seen as -1, pass.
     */
    public final boolean connect(boolean allowUnknownLength) {
        // Kept so that the token check compares every hop against the original host and scheme.
        final URL firstUrl = this.url;
        while (true) {
            boolean success = false;
            received: {
                try {
                    URL currentUrl = this.url;
                    this.connection = (HttpURLConnection) currentUrl.openConnection();
                    this.connection.setRequestProperty("User-Agent", userAgent);
                    // The token goes only to the first address's host, and not from https to http.
                    if (accessToken != null && currentUrl.getHost().equalsIgnoreCase(firstUrl.getHost())
                            && (currentUrl.getProtocol().equals("https") || !firstUrl.getProtocol().equals("https"))) {
                        connection.setRequestProperty("ACCESSTOKEN", this.accessToken);
                    }

                    if (connection instanceof HttpsURLConnection) {
                        SSLContext context = this.sslContext;
                        if (context == null) {
                            // This is an IOException, so the catch below reports it like any
                            // network failure.
                            throw new MissingSslContextException();
                        }

                        ((HttpsURLConnection) this.connection).setSSLSocketFactory(context.getSocketFactory());
                    }

                    connection.setRequestProperty(
                            "Accept-Charset", "ISO-8859-1,utf-8");
                    connection.setRequestProperty(
                            "Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    connection.setRequestProperty(
                            "Accept-Encoding", "gzip");
                    // Redirects are followed by this loop, so every hop sends these headers and
                    // the SSL socket factory again, and the access token where the check above
                    // lets it.
                    connection.setInstanceFollowRedirects(false);
                    // Ten seconds to connect and twenty seconds between reads, set again on each
                    // hop.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    connection.connect();
                    responseCode = connection.getResponseCode();
                    // Any code other than 301, 302 or 200, including other redirect codes, fails
                    // here as a DownloadException.
                    if (responseCode != 301 && responseCode != 302) {
                        if (responseCode != 200) {
                            throw new DownloadException(
                                    "HTTP "
                                            + responseCode
                                            + " error: "
                                            + connection.getResponseMessage());
                        }

                        // getContentLength gives -1 when the header is absent or does not fit an
                        // int.
                        contentLength = connection.getContentLength();
                        contentType = connection.getContentType();
                        contentEncoding = connection.getContentEncoding();
                        inputStream = connection.getInputStream();
                        // For example, a declared length of 1000001 bytes fails here, while
                        // 1000000 passes.
                        if (contentLength > 1000000L) {
                            throw new DownloadException(
                                    "Content length ("
                                            + contentLength
                                            + ") from server exceeded maximum");
                        }

                        if (!allowUnknownLength && contentLength < 0L) {
                            throw new DownloadException(
                                    "Content length ("
                                            + contentLength
                                            + ") from server invalid");
                        }
                        // Leaves the labelled block with responseCode 200, so the check below
                        // returns true.
                        break received;
                    }

                    // Follow the redirect manually and retry
                    String location = connection.getHeaderField("Location");
                    // Location is resolved against the current URL, so a relative target keeps
                    // this hop's scheme and host.
                    URL baseUrl = new URL(url.toString());
                    url = new URL(baseUrl, location);
                    // The redirect body is opened and closed before disconnect, and then the loop
                    // starts the next hop with the new url.
                    inputStream = connection.getInputStream();
                    inputStream.close();
                    connection.disconnect();
                    continue;
                } catch (IOException e) {
                    // A failure on any hop ends here: the message goes to onError, closed makes
                    // openStream return null, responseCode -1 marks the failure, and success is
                    // still false.
                    listener.onError(e.getMessage());
                    closed = true;
                    responseCode = -1;
                    return success;
                }
            }

            // Reached only through break received, where responseCode is 200.
            if (responseCode == 200) {
                success = true;
            }

            return success;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast does nothing at run time and the original throwable is
        // thrown; callers write throw sneakyThrow(e) so the compiler sees that the statement ends
        // there.
        throw (T) thrown;
    }
}
