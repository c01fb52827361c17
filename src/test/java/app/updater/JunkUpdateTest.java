/*
 * Feeds a zipped XML region file to JunkManager and checks what lands in its LMDB tables. setUp
 * points every table of the manager at a temporary folder and marks the manager initialized,
 * because its databases are set by hand. The test takes an importer from buildUpdateConfig and
 * points its archive path at a zip written from DATA. runAction then imports the file, and the
 * junk and call-category tables are read back.
 */
package app.updater;

import static org.junit.Assert.assertEquals;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.core.MemoryDatabase;
import app.lmdb.LmdbTable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A downloaded archive file imported into the junk tables (DbImporter.onComplete). */
@RunWith(RobolectricTestRunner.class)
public class JunkUpdateTest {

    /**
     * Holds one info element, two junk numbers, and one row each for call category, category and
     * level. runAction returns the info's update, time and version attributes joined by spaces.
     */
    private static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hkg>"
            + "<info region=\"HKG\" update=\"2.15\" time=\"1200\" version=\"7\"/>"
            + "<junk id=\"1\" pn=\"+85291234567\" ccat=\"11\"/><junk id=\"2\" pn=\"29876543\" ccat=\"12\"/>"
            + "<ccat id=\"11\" name.en_us=\"Telemarketing\"/><cat id=\"1\" name.en_us=\"Sales\"/>"
            + "<level id=\"3\" name.en_us=\"High\"/></hkg>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JunkManager manager;

    @Before
    public void setUp() throws Exception {
        String dir = tmp.newFolder("junk").getPath();
        manager = new JunkManager();
        // The junk table is indexed by pn, so junk numbers can be looked up by phone number
        // through the index. The org table is indexed by pns.
        manager.junkDb = new LmdbDatabase(dir, "junk.db", "junkidx.db", "pn", false);
        manager.callCategoryDb = new LmdbDatabase(dir, "ccat.db");
        manager.categoryDb = new LmdbDatabase(dir, "cat.db");
        manager.levelDb = new LmdbDatabase(dir, "level.db");
        manager.orgDb = new LmdbDatabase(dir, "org.db", "orgidx.db", "pns", false);
        manager.memoryDatabase = new MemoryDatabase("version.hash");
        manager.memoryDatabase.primaryField = "region.HKG";
        manager.initialized = true;
    }

    /**
     * Builds a zip in memory with one entry named HKG.xml. The entry is encoded as UTF-8 to match
     * the XML declaration.
     */
    private static byte[] zip(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("HKG.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadedArchiveFileImportsIntoTables() throws Exception {
        DbImporter importer = manager.buildUpdateConfig();
        importer.archivePath = tmp.newFile("HKG.ZIP").getPath();
        Files.write(Paths.get(importer.archivePath), zip(DATA));
        assertEquals("2.15 1200 7", manager.runAction(2, importer, false, false));
        LmdbTable junk = manager.junkDb.openStorage("Check", true, false);
        // The junk number is found through the pn index, and its ccat attribute is stored as a
        // field.
        assertEquals("11", junk.read(ByteCodec.toUtf8Bytes("+85291234567"), true).buffer.getString("ccat"));
        assertEquals(2, junk.getRecordCount());
        junk.finish(false);
        LmdbTable ccat = manager.callCategoryDb.openStorage("Check", true, false);
        // Call categories are keyed by their id, and each name.en_us attribute becomes a field of
        // the same name.
        assertEquals("Telemarketing", ccat.read(ByteCodec.toUtf8Bytes("11"), false).buffer.getString("name.en_us"));
        ccat.finish(false);
    }
}
