/*
 * Feeds an archive file, a caller's stream or an HTTPS download into an Importer that writes
 * records into the storages registered through addEntry. Callers register entries first, then call
 * onComplete (file at archivePath), importArchive or download (with certificate pinning); every
 * path ends in processDatabase. The failed flag and errorMessage are shared by the pinning setup,
 * the download listener and processDatabase, and callers read them after a call instead of relying
 * only on exceptions. Progress from the archive reader and the downloader goes to the callback
 * when one is set.
 */
package app.updater;

import app.archive.ArchiveReader;
import app.archive.LimitedInputStream;
import app.archive.ProgressCallback;
import app.core.Database;
import app.core.Storage;
import app.core.StoreException;
import app.importer.Importer;
import app.importer.Record;
import app.importer.StorageMapProvider;
import logging.Logger;
import logging.LoggerFactory;
import app.text.MiscHelpers;
import charsets.CharsetSniffingInputStream;
import com.obdalio.headuckblocker.service.UpdateService;
import net.zendezo.DownloadListener;
import net.zendezo.HttpDownloader;
import net.zendezo.PinningTrustManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.xml.sax.SAXException;

public final class DbImporter {
    /**
     * Set together with failed; processDatabase keeps an earlier message, while
     * DownloadHandler.onError and the pinning setup overwrite it.
     */
    public String errorMessage;
    public long startTime;

    /**
     * Content types that mark a download as a zip without looking at its bytes; any other type is
     * checked for the zip signature.
     */
    public final List<String> zipMimeTypes = Arrays.asList(
            "application/zip",
            "application/x-zip-compressed",
            "application/zip-compressed",
            "multipart/x-zip");
    /**
     * One entry per addEntry call, in call order; processDatabase opens one storage for each.
     */
    public ArrayList<ImportEntry> entries = new ArrayList<>();

    public UpdateCallback callback = null;
    /**
     * Only ever set to true here, so an instance that failed once keeps reporting failure; a new
     * DbImporter is needed for a fresh attempt.
     */
    public boolean failed = false;

    public String archivePath = null;
    /**
     * Passed with trustedKeyHashes to PinningTrustManager in download; both must be set before
     * download is called.
     */
    public String trustedKeys = null;
    public String[] trustedKeyHashes = null;

    public static final Logger LOG = LoggerFactory.getLogger("DBImporter");

    public interface UpdateCallback {
    }

    /**
     * Closes the arguments in order and swallows IOException, so one failing close does not stop
     * the rest; null slots are resources that were never opened.
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // Ignore close failures
                }
            }
        }
    }

    public DbImporter(UpdateCallback callback) {
        this.callback = callback;
    }

    public DbImporter() {
    }

    /**
     * Each record's id becomes a key in processDatabase, so ids should differ between entries.
     */
    public final void addEntry(Record record, Database storage) {
        entries.add(new ImportEntry(storage, record));
    }

    /**
     * Imports the archive file at archivePath, as importArchive does with a stream.
     */
    public final void onComplete() throws IOException, SAXException {
        ArchiveReader reader = null;
        InputStream inputStream = null;
        InputStream limitedStream = null;
        try {
            inputStream = new FileInputStream(archivePath);
            // For a FileInputStream, available() gives the bytes left in the file, which becomes
            // the progress total.
            reader = new ArchiveReader(inputStream, new ProgressListener(callback, inputStream.available()));
            // Half the available count goes to LimitedInputStream, for example 10,000,000 bytes
            // gives 5,000,000.
            limitedStream = new LimitedInputStream(reader, inputStream.available() / 2);
            processDatabase(limitedStream);
        } finally {
            // Runs even when opening the file or processDatabase throws; closeAll skips the
            // streams that were never created.
            closeAll(limitedStream, inputStream, reader);
        }
    }

    public final void importArchive(InputStream inputStream) throws IOException, SAXException {
        ArchiveReader reader = null;
        InputStream limitedStream = null;
        try {
            // The caller keeps ownership of inputStream; only the wrappers built here are closed.
            reader = new ArchiveReader(inputStream, new ProgressListener(callback, inputStream.available()));
            limitedStream = new LimitedInputStream(reader, inputStream.available() / 2);
            processDatabase(limitedStream);
        } finally {
            closeAll(limitedStream, reader);
        }
    }

    /**
     * A pinning setup failure returns without an exception, with failed set, and a false connect
     * returns without importing, so callers must check failed after this returns.
     */
    public final void download(String url, String accessToken) throws IOException, SAXException {
        HttpDownloader downloader = null;
        InputStream inputStream = null;
        InputStream stream = null;
        try {
            downloader = new HttpDownloader(url, accessToken, new DownloadHandler(callback));
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null random source leave those at their defaults; only
                // the trust decision is replaced.
                sslContext.init(null, new TrustManager[]{new PinningTrustManager(this.trustedKeys, this.trustedKeyHashes)}, null);
                downloader.sslContext = sslContext;
            } catch (NoSuchAlgorithmException | KeyManagementException | IllegalArgumentException e) {
                // Pinning could not be set up; do not download without it
                this.failed = true;
                this.errorMessage = MiscHelpers.concatStrings("Download failure - ", "certificate pinning could not be set up");
                return;
            }
            if (downloader.connect(false)) {
                inputStream = downloader.openStream();
                boolean isZip = this.zipMimeTypes.contains(downloader.contentType);
                if (!isZip) {
                    // Look for the zip local file header signature "PK\3\4"
                    byte[] signature = {80, 75, 3, 4};
                    // A stream without mark is wrapped, and the wrapper is what is passed on.
                    InputStream markStream = inputStream = inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream);
                    try {
                        // mark(4) lets reset return to the start, so the Importer still receives
                        // the four header bytes.
                        markStream.mark(4);
                        isZip = true;
                        for (int i = 0; i < 4; i++) {
                            // read() gives -1 at end of stream, which as a byte matches no
                            // signature byte, so a body shorter than four bytes is treated as not
                            // a zip.
                            if (signature[i] != (byte) markStream.read()) {
                                isZip = false;
                                break;
                            }
                        }
                        markStream.reset();
                    } catch (IOException e) {
                        // A read error while checking counts as not a zip rather than aborting the
                        // download.
                        isZip = false;
                    }
                }
                if (isZip) {
                    stream = new LimitedInputStream(inputStream, downloader.contentLength / 2);
                }
                // Bodies that are not a zip are passed unwrapped, so the Importer reads them
                // directly.
                processDatabase(stream != null ? stream : inputStream);
            }
        } finally {
            if (downloader != null) {
                // Also runs after the early return from the pinning failure, since that return is
                // inside this try.
                downloader.disconnect();
            }
            closeAll(stream, inputStream);
        }
    }

    /**
     * Wraps the stream in a 64 KiB buffer and a CharsetSniffingInputStream given 1024 and a UTF-8
     * default, opens a storage for every entry, and runs one Importer over all of them.
     */
    public final void processDatabase(InputStream inputStream) throws IOException, SAXException {
        ArrayList<Record> records = new ArrayList<>();
        TreeMap<Integer, Storage> storages = new TreeMap<>();
        BufferedInputStream bufferedInputStream = null;
        CharsetSniffingInputStream sniffingStream = null;
        boolean success = false;
        try {
            bufferedInputStream = new BufferedInputStream(inputStream, 65536);
            sniffingStream = new CharsetSniffingInputStream(bufferedInputStream, 1024, Charset.forName("UTF-8"));
            for (ImportEntry entry : entries) {
                records.add(entry.record);
                // StorageMap routes each record's data by this id; a repeated id replaces the
                // earlier storage in the map.
                storages.put(entry.record.id, entry.storage.openStorage("DBImporter", false, true));
            }
            Importer importer = new Importer(records, sniffingStream, new StorageMap(storages));
            this.startTime = System.currentTimeMillis();
            importer.run();
            // failed may already be true here, for example from DownloadHandler.onError during the
            // run, and then the storages are finished as unsuccessful even though run returned.
            if (!this.failed) {
                success = true;
            }
        } catch (StoreException e) {
            // Only the first failure sets the message; the exception is rethrown after the flag is
            // set.
            if (!this.failed) {
                this.failed = true;
                this.errorMessage = "Database error";
            }
            throw e;
        } catch (Throwable t) {
            if (!this.failed) {
                this.failed = true;
                this.errorMessage = "Exception occurred";
            }
            throw t;
        } finally {
            closeAll(bufferedInputStream, sniffingStream);
            // Every storage put in the map is finished, including when a later openStorage threw;
            // finish receives true on any failure and false only on success.
            for (Storage storage : storages.values()) {
                try {
                    storage.finish(!success);
                } catch (StoreException e) {
                    // A finish failure is recorded but not thrown, so the remaining storages are
                    // still finished.
                    if (!this.failed) {
                        this.failed = true;
                        this.errorMessage = "Database error, failed to close database";
                    }
                }
            }
        }
    }

    public final class ImportEntry {
        public Database storage;
        public Record record;

        public ImportEntry(Database storage, Record record) {
            this.storage = storage;
            this.record = record;
        }
    }

    public final class ProgressListener implements ProgressCallback {
        public UpdateCallback callback;
        public long total;

        public ProgressListener(UpdateCallback callback, long total) {
            this.callback = callback;
            this.total = total;
        }

        @Override
        public final void onProgress(long progress) throws InterruptedException {
            // A non-null callback must be an UpdateService.ProgressReporter, or the cast throws
            // ClassCastException; the total stays the value fixed at construction.
            if (this.callback != null) {
                ((UpdateService.ProgressReporter) this.callback).reportProgress(this.total, progress);
            }
        }
    }

    public final class DownloadHandler implements DownloadListener {
        public UpdateCallback callback;

        public DownloadHandler(UpdateCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onError(String message) {
            // Runs on the downloader's side, so failed can turn true while processDatabase is
            // reading the body.
            DbImporter.this.failed = true;
            DbImporter.this.errorMessage = MiscHelpers.concatStrings("Download failure - ", message);
        }

        @Override
        public final void onComplete() {
        }

        @Override
        public final void onProgress(long downloaded, long total) throws InterruptedException {
            if (this.callback != null) {
                ((UpdateService.ProgressReporter) this.callback).reportProgress(total, downloaded);
            }
        }
    }

    public final class StorageMap implements StorageMapProvider {
        public TreeMap<Integer, Storage> storages;

        public StorageMap(TreeMap<Integer, Storage> storages) {
            this.storages = storages;
        }

        @Override
        public final Storage getStorage(int id) {
            // Returns null for an id that has no entry.
            return storages.get(id);
        }
    }
}
