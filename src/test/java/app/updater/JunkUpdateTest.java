package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.core.MemoryDatabase;
import app.lmdb.LmdbTable;
import com.obdalio.headuckblocker.service.UpdateService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The junk-database update against a stand-in update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JunkUpdateTest {

    private static final String INFO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<hkg><info region=\"HKG\" update=\"2.15\" time=\"1200\" version=\"7\"/></hkg>";
    private static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hkg>"
            + "<info region=\"HKG\" update=\"2.15\" time=\"1200\" version=\"7\"/>"
            + "<junk id=\"1\" pn=\"+85291234567\" ccat=\"11\"/><junk id=\"2\" pn=\"29876543\" ccat=\"12\"/>"
            + "<ccat id=\"11\" name.en_us=\"Telemarketing\"/><cat id=\"1\" name.en_us=\"Sales\"/>"
            + "<level id=\"3\" name.en_us=\"High\"/></hkg>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private JunkManager manager;
    private final List<String> tokens = new ArrayList<>();
    private final List<Long> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();

        String dir = tmp.newFolder("junk").getPath();
        manager = new JunkManager();
        manager.lmdbOne = new LmdbDatabase(dir, "junk.db", "junkidx.db", "pn", false);
        manager.lmdbTwo = new LmdbDatabase(dir, "ccat.db");
        manager.lmdbThree = new LmdbDatabase(dir, "cat.db");
        manager.lmdbFour = new LmdbDatabase(dir, "level.db");
        manager.lmdbFive = new LmdbDatabase(dir, "org.db", "orgidx.db", "pns", false);
        manager.memoryDatabase = new MemoryDatabase("version.hash");
        manager.memoryDatabase.primaryField = "region.HKG";
        manager.initialized = true;
        manager.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        manager.trustedKeys = "";
        manager.trustedKeyHashes = new String[] {""};
        manager.updateCallback = (UpdateService.ProgressReporter) (total, done) -> progress.add(done);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        byte[] body = null;
        if (manager.dataInfoUrl != null && manager.dataInfoUrl.endsWith(path)) {
            body = INFO.getBytes(StandardCharsets.UTF_8);
        } else if (manager.zipUrl != null && manager.zipUrl.endsWith(path)) {
            tokens.add(exchange.getRequestHeaders().getFirst("ACCESSTOKEN"));
            body = zip(DATA);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] zip(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("HKG.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void assertTablesImported() {
        LmdbTable junk = manager.lmdbOne.openStorage("Check", true, false);
        assertEquals("11", junk.read(ByteCodec.toUtf8Bytes("+85291234567"), true).buffer.getString("ccat"));
        assertEquals(2, junk.getRecordCount());
        junk.finish(false);
        LmdbTable ccat = manager.lmdbTwo.openStorage("Check", true, false);
        assertEquals("Telemarketing", ccat.read(ByteCodec.toUtf8Bytes("11"), false).buffer.getString("name.en_us"));
        ccat.finish(false);
    }

    @Test
    public void versionCheckReadsInfoFromServer() {
        assertEquals("2.15 1200 7", manager.fetchVersionInfo());
        assertTrue(tokens.isEmpty());
        assertEquals("7", manager.memoryDatabase.map.get("HKG").buffer.getString("version"));
    }

    @Test
    public void downloadImportsArchiveIntoTables() {
        manager.fetchVersionInfo();
        assertEquals("2.15 1200 7", manager.runAction(1, manager.buildUpdateConfig(), false, false));
        assertEquals(1, tokens.size());
        assertTrue(tokens.get(0), tokens.get(0).endsWith("2151200"));
        assertTrue(!progress.isEmpty());
        assertTablesImported();
    }

    @Test
    public void downloadFailureIsReported() {
        manager.fetchVersionInfo();
        manager.mode = 1;
        assertNull(manager.runAction(1, manager.buildFallbackConfig(), false, false));
        assertTrue(manager.errorMessage, manager.errorMessage.contains("404"));
    }

    @Test
    public void downloadedArchiveFileImportsIntoTables() throws Exception {
        DbImporter importer = manager.buildUpdateConfig();
        importer.archivePath = tmp.newFile("HKG.ZIP").getPath();
        java.nio.file.Files.write(java.nio.file.Paths.get(importer.archivePath), zip(DATA));
        assertEquals("2.15 1200 7", manager.runAction(2, importer, false, false));
        assertTablesImported();
    }

    @Test
    public void archiveStreamImportsIntoTables() throws Exception {
        manager.inputStream = new ByteArrayInputStream(zip(DATA));
        assertEquals("2.15 1200 7", manager.runAction(3, manager.buildUpdateConfig(), false, false));
        assertTablesImported();
    }
}
