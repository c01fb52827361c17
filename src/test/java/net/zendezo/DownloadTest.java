/*
 * Exercises the downloaders against a local HttpServer whose paths give a same-host redirect, a
 * redirect to another host name, a gzipped body and a body of unknown length. Every request is
 * logged with its path and ACCESSTOKEN header, so tests can check which requests were made and
 * where the token went. A small listener records progress, completion and errors, and a last test
 * checks the pinning trust manager against its own issuer key.
 */
package net.zendezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;
    private String base;
    /**
     * One "path token" entry per request, in arrival order; a request without the header logs
     * "null".
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        seen.add(path + " " + exchange.getRequestHeaders().getFirst("ACCESSTOKEN"));
        if (path.equals("/old")) {
            // A relative Location on 302 keeps the follow-up request on the same host and port.
            exchange.getResponseHeaders().add("Location", "/data");
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/moved")) {
            // The same server under the name localhost counts as another host, though it is the
            // same socket.
            exchange.getResponseHeaders().add("Location", base.replace("127.0.0.1", "localhost") + "/data");
            exchange.sendResponseHeaders(301, -1);
        } else if (path.equals("/data")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The body is gzipped and marked with Content-Encoding gzip so the client must unzip
            // it; its compressed size is sent as the length.
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write("junk list".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        } else {
            // With HttpServer a length of 0 means chunked transfer, so this default branch, which
            // /chunked falls into, sends ten zero bytes with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10]);
            }
        }
        exchange.close();
    }

    /**
     * Keeps only the last progress value, the last error message and whether completion was
     * reported.
     */
    private static class Listener implements DownloadListener {
        long progress = -1;
        String error = null;
        boolean complete = false;

        @Override
        public void onProgress(long progress, long length) {
            this.progress = progress;
        }

        @Override
        public void onComplete() {
            complete = true;
        }

        @Override
        public void onError(String message) {
            error = message;
        }
    }

    @Test
    public void httpDownloaderFollowsRedirectAndUnzips() throws IOException {
        Listener listener = new Listener();
        HttpDownloader downloader = new HttpDownloader(base + "/old", "T1", listener);
        assertTrue(downloader.connect(false));
        InputStream in = downloader.openStream();
        assertEquals("junk list", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        downloader.disconnect();
        // The relative redirect stays on one host, so both requests carry the token T1.
        assertEquals("[/old T1, /data T1]", seen.toString());
        // By the end the last progress reported matches the download's content length.
        assertEquals(downloader.contentLength, listener.progress);
        assertTrue(listener.complete);
    }

    /** A redirect to another host gets the download, but not the access token. */
    @Test
    public void accessTokenIsNotSentToAnotherHost() {
        HttpDownloader downloader = new HttpDownloader(base + "/moved", "T1", new Listener());
        assertTrue(downloader.connect(false));
        downloader.disconnect();
        // After the redirect to localhost the /data request arrives without the header.
        assertEquals("[/moved T1, /data null]", seen.toString());
    }

    @Test
    public void httpDownloaderRefusesUnknownLength() {
        Listener listener = new Listener();
        // /chunked has no branch of its own and gets the default reply with no length, which
        // connect must refuse.
        HttpDownloader downloader = new HttpDownloader(base + "/chunked", null, listener);
        assertFalse(downloader.connect(false));
        downloader.disconnect();
        // The error message doubles as the assertion message so a failure shows what was reported.
        assertTrue(listener.error, listener.error.contains("invalid"));
        assertFalse(listener.complete);
    }

    @Test
    public void stringDownloaderReadsText() throws IOException {
        StringDownloader downloader = new StringDownloader();
        assertEquals("junk list", downloader.download(base + "/old"));
        // finalUrl holds the address after redirects, and lastError stays null on success.
        assertEquals(base + "/data", downloader.finalUrl.toString());
        assertNull(downloader.lastError);
    }

    @Test
    public void pinningTrustManagerAcceptsOnlyPinnedKey() throws CertificateException {
        // With no pins given, the first accepted issuer serves as both the chain and the source of
        // the pin.
        X509Certificate root = new PinningTrustManager(null, null).getAcceptedIssuers()[0];
        X509Certificate[] chain = {root};
        StringBuilder hex = new StringBuilder();
        // The pin is the encoded public key as lowercase hex, two digits per byte.
        for (byte b : root.getPublicKey().getEncoded()) {
            hex.append(String.format("%02x", b));
        }
        // Returning without an exception means the chain is accepted for this pin.
        new PinningTrustManager(hex.toString(), null).checkServerTrusted(chain, "RSA");
        try {
            // Pins that do not match the key must make the check throw with this exact message.
            new PinningTrustManager("00", new String[] {"00"}).checkServerTrusted(chain, "RSA");
            throw new AssertionError("unpinned chain trusted");
        } catch (CertificateException expected) {
            assertEquals("Certificate not pinned.", expected.getMessage());
        }
    }
}
