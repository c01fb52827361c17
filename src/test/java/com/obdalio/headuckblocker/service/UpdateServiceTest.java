package com.obdalio.headuckblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.block.EventHub;
import block.BlockProcessor;
import block.BlockServiceTest;
import block.CallRequest;
import com.obdalio.headuckblocker.services.BlockService;
import app.block.JunkEvent;
import app.block.Prefs;
import app.codec.ByteCodec;
import app.data.JunkDbManager;
import app.lmdb.LmdbTable;
import app.updater.JunkManager;
import com.obdalio.headuckblocker.JobSchedulerReceiver;
import com.obdalio.headuckblocker.ObdaLioApplication;
import updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The junk-database update against the stand-in update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private static final String INFO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<hkg><info region=\"HKG\" update=\"2.15\" time=\"1200\" version=\"7\"/></hkg>";
    private static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hkg>"
            + "<info region=\"HKG\" update=\"2.15\" time=\"1200\" version=\"7\"/>"
            + "<junk id=\"1\" pn=\"+85291234567\" ccat=\"11\"/><junk id=\"2\" pn=\"29876543\" ccat=\"12\"/>"
            + "<ccat id=\"11\" name.en_us=\"Telemarketing\"/></hkg>";

    private Application app;
    private UpdateServer server;
    private JunkManager manager;
    private UpdateService service;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new UpdateServer();
        ObdaLioApplication.baseUrl = server.baseUrl();
        JunkDbManager.database = null;
        JunkManager.instance = null;
        EventHub.getInstance().bus.removeAllStickyEvents();
        manager = JunkDbManager.getDatabase();
        // The app resolves the server's addresses on its first check; the files this run makes
        // are then served under them.
        manager.fetchVersionInfo();
        server.requests.clear();

        IntentFilter filter = new IntentFilter();
        for (String kind : new String[] {"STATUS", "IMPORT", "PROGRESS", "ERROR", "NOUPDATE"}) {
            filter.addAction("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_" + kind);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = ((UpdateService.LocalBinder) Robolectric.setupService(UpdateService.class).onBind(null)).getService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String url, int status, byte[] body) throws IOException {
        server.serve(new URL(url).getFile(), status, body, null);
    }

    private static byte[] zip(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("HKG.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void runJob() {
        service.onHandleIntent(new Intent(app, UpdateService.class).setAction(UpdateService.ACTION_UPDATE_JOB).putExtra("jobName", "update"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent received(String kind) {
        for (Intent intent : received) {
            if (intent.getAction().endsWith("_" + kind)) {
                return intent;
            }
        }
        return null;
    }

    /** The END_JOB broadcast to the scheduler; returns its needReschedule. */
    private boolean jobEnd() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.obdalio.headuckblocker.ACTION_JOB_SCHEDULE_END_JOB".equals(intent.getAction())) {
                assertEquals(JobSchedulerReceiver.class.getName(), intent.getComponent().getClassName());
                assertEquals("update", intent.getStringExtra("jobName"));
                return intent.getBooleanExtra("needReschedule", false);
            }
        }
        throw new AssertionError("job not ended");
    }

    private void assertImported() {
        LmdbTable junk = manager.junkDb.openStorage("Check", true, false);
        try {
            assertEquals("11", junk.read(ByteCodec.toUtf8Bytes("+85291234567"), true).buffer.getString("ccat"));
        } finally {
            junk.closeTable(false);
        }
        assertEquals("2.15 1200 7", Prefs.getString("junkdb_ver", ""));
        assertEquals(2, Prefs.getLong("junkdb_count", 0));
        JunkEvent event = EventHub.getInstance().bus.getStickyEvent(JunkEvent.class);
        assertEquals(2, event.type);
        assertEquals(1, event.state);
        Intent trie = shadowOf(app).getNextStartedService();
        assertEquals(UserDbService.class.getName(), trie.getComponent().getClassName());
        assertEquals("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE", trie.getAction());
        assertTrue(trie.getBooleanExtra("rebuild", false));
        Intent imported = received("IMPORT");
        assertEquals("2.15 1200 7", imported.getStringExtra("datainfo"));
        assertEquals(1, imported.getIntExtra("datatype", 0));
        assertEquals(2, imported.getLongExtra("count", 0));
        assertTrue(received("PROGRESS").getLongExtra("progress", 0) > 0);
    }

    /** The scheduled job: info file, then the archive, imported; the job ends without a retry. */
    @Test
    public void updateJobDownloadsAndImportsNewerDatabase() throws Exception {
        serve(manager.dataInfoUrl, 200, INFO.getBytes(StandardCharsets.UTF_8));
        serve(manager.zipUrl, 200, zip(DATA));
        runJob();

        assertEquals(2, server.requests.size());
        assertNull(server.requests.get(0).accessToken);
        assertTrue(server.requests.get(1).accessToken.endsWith("2151200"));
        assertEquals("2.15 1200 7", received("STATUS").getStringExtra("datainfo"));
        assertEquals("2.15 1200 7", Prefs.getString("junkdb_ver_server", ""));
        assertImported();
        assertFalse(jobEnd());
    }

    /** The imported numbers reach the block service through the trie: a call from one is junk. */
    @Test
    public void importedNumberIsClassifiedAsJunk() throws Exception {
        BlockServiceTest.setUpDevice(app);
        serve(manager.dataInfoUrl, 200, INFO.getBytes(StandardCharsets.UTF_8));
        serve(manager.zipUrl, 200, zip(DATA));
        runJob();

        Intent trie = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UserDbService.class, trie).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("IntentService[UserDbService")) {
                shadowOf(looper).idle();
            }
        }
        ServiceController<BlockService> block = Robolectric.buildService(BlockService.class).create();
        BlockProcessor processor = block.get().blockProcessor;
        CallRequest call = processor.createCall(1, -1, -1, "29876543", 0);
        call.callState = TelephonyManager.CALL_STATE_RINGING;
        processor.activeCalls.add(call);
        processor.classify(call, false);
        block.destroy();
        assertEquals(1, call.blockReason);
    }

    /** The main screen's path: bound service, version check, then the download it asks for. */
    @Test
    public void mainScreenChecksThenDownloads() throws Exception {
        serve(manager.dataInfoUrl, 200, INFO.getBytes(StandardCharsets.UTF_8));
        serve(manager.zipUrl, 200, zip(DATA));
        service.checkVersion();
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.15 1200 7", received("STATUS").getStringExtra("datainfo"));
        assertNull(received("IMPORT"));

        service.startDownload();
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertImported();
    }

    @Test
    public void sameVersionEndsWithNoUpdate() throws Exception {
        Prefs.putString("junkdb_ver", "2.15 1200 7");
        serve(manager.dataInfoUrl, 200, INFO.getBytes(StandardCharsets.UTF_8));
        runJob();
        assertEquals(1, server.requests.size());
        assertTrue(received("NOUPDATE") != null);
        assertNull(received("STATUS"));
        assertFalse(jobEnd());
    }

    @Test
    public void serverErrorFailsJobForRetry() throws Exception {
        serve(manager.dataInfoUrl, 500, "busy".getBytes(StandardCharsets.UTF_8));
        runJob();
        assertTrue(received("ERROR").getStringExtra("message").startsWith("Download failure - "));
        assertEquals("", Prefs.getString("junkdb_ver_server", ""));
        assertTrue(jobEnd());
    }

    @Test
    public void corruptArchiveLeavesDatabaseAndRetries() throws Exception {
        serve(manager.dataInfoUrl, 200, INFO.getBytes(StandardCharsets.UTF_8));
        byte[] corrupt = zip(DATA);
        for (int i = 40; i < corrupt.length; i++) {
            corrupt[i] ^= 0x5a;
        }
        serve(manager.zipUrl, 200, corrupt);
        runJob();
        assertEquals(2, server.requests.size());
        assertTrue(received("ERROR") != null);
        assertNull(received("IMPORT"));
        assertEquals("", Prefs.getString("junkdb_ver", ""));
        assertTrue(jobEnd());
    }

    /** The first run imports the database that ships with the app. */
    @Test
    public void firstRunImportsBundledDatabase() {
        service.onHandleIntent(new Intent(app, UpdateService.class).setAction("com.obdalio.headuckblocker.ACTION_IMPORT_ASSET"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 0 0", Prefs.getString("junkdb_ver", ""));
        assertEquals("0 0 0", received("IMPORT").getStringExtra("datainfo"));
        assertTrue(server.requests.isEmpty());
    }

    private static ByteBuffer le(byte[] b, int at) {
        ByteBuffer buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(at);
        return buffer;
    }

    /** A leaf page of LMDB's 32-bit layout holding one node. */
    private static void leaf(byte[] file, int pgno, int flags, String key, byte[] data) {
        int at = pgno * 4096;
        le(file, at).putInt(pgno).putShort((short) 0).putShort((short) 2).putShort((short) 14).putShort((short) 14)
                .putShort((short) 14).putShort((short) data.length).putShort((short) 0).putShort((short) flags)
                .putShort((short) key.length()).put(key.getBytes(StandardCharsets.UTF_8)).put(data);
    }

    /** An MDB_db record: flags, depth 1, one leaf page, entries, root page. */
    private static byte[] db(int entries, int root) {
        byte[] d = new byte[28];
        le(d, 0).putInt(0).putShort((short) 0).putShort((short) 1).putInt(0).putInt(1).putInt(0).putInt(entries).putInt(root);
        return d;
    }

    /** The old 32-bit junk database becomes the junk table; the upgrade chain is told. */
    @Test
    public void upgradeConvertsOldJunkDatabase() throws Exception {
        byte[] file = new byte[4 * 4096];
        for (int pgno = 0; pgno < 2; pgno++) {
            le(file, pgno * 4096).putInt(pgno).putShort((short) 0).putShort((short) 8).putInt(0).putInt(0xBEEFC0DE)
                    .putInt(1).putInt(0).putInt(4 * 4096).put(db(0, -1)).put(db(1, 2)).putInt(3).putInt(5 - pgno);
        }
        leaf(file, 2, 2, "junk.db", db(1, 3));
        leaf(file, 3, 0, "1", "pn\u0000+85291234567\u0000ccat\u000011\u0000".getBytes(StandardCharsets.UTF_8));
        File old = new File(ObdaLioApplication.junkDbDir, "data.mdb");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), file);

        service.onHandleIntent(new Intent(app, UpdateService.class).setAction("com.obdalio.headuckblocker.ACTION_CONVERT_JUNK_64")
                .putExtra("fromUpgrade", true));
        LmdbTable junk = manager.junkDb.openStorage("Check", true, false);
        try {
            assertEquals("11", junk.read(ByteCodec.toUtf8Bytes("+85291234567"), true).buffer.getString("ccat"));
        } finally {
            junk.closeTable(false);
        }
        assertFalse(old.exists());
        assertEquals(1, Prefs.getLong("app_db_junk_64", 0));
        Intent done = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.obdalio.headuckblocker.action.CONVERT_COMPLETED", done.getAction());
        assertEquals(4, done.getIntExtra("ExtraListType", 0));
    }
}
