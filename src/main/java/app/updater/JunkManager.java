/*
 * Holds the LMDB and in-memory stores and the update-server settings, and runs update steps
 * through DbImporter. fetchVersionInfo resolves the server addresses once, downloads the info
 * document into memoryDatabase and reads update, time and version from it. runAction then
 * downloads, reads a file or reads a stream into the stores of a DbImporter built by
 * buildUpdateConfig or buildFallbackConfig, and reads the version again. Both return null while
 * initialized is false, and each call overwrites the shared update, time, version and errorMessage
 * fields.
 */
package app.updater;

import app.codec.ByteCodec;
import app.core.LmdbDatabase;
import app.core.MemoryDatabase;
import app.core.Record;
import logging.Logger;
import logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

public final class JunkManager {
    public static final Logger LOG = LoggerFactory.getLogger("JunkManager");

    public static JunkManager instance = null;

    /**
     * Gate for fetchVersionInfo and runAction; both return null while it is false.
     */
    public boolean initialized = false;
    public LmdbDatabase junkDb;
    public LmdbDatabase callCategoryDb;
    public LmdbDatabase categoryDb;
    public LmdbDatabase levelDb;
    public LmdbDatabase orgDb;
    public MemoryDatabase memoryDatabase;
    /**
     * Leading part of the access token that runAction sends with the archive download.
     */
    public String prefix = null;
    /**
     * Source read by runAction for action 3.
     */
    public InputStream inputStream = null;
    /**
     * Picks the archive address in runAction: 0 uses zipUrl, 1 uses zipUrlWl2, and any other value
     * leaves no address, so the download step fails with a version-information message.
     */
    public int mode = 0;
    public DbImporter.UpdateCallback updateCallback = null;
    public DbImporter.UpdateCallback fallbackCallback = null;
    public String dataInfoUrl = null;
    public String zipUrl = null;
    public String zipUrlWl2 = null;
    /**
     * Filled by parseVersionInfo from the INFO record; its digits also go into the access token.
     */
    public String update = null;
    public String time = null;
    public String version = null;

    /**
     * Message for the last failed call; runAction clears it at the start.
     */
    public String errorMessage = null;

    /**
     * Settings for the update server: the address under which its hidden addresses are resolved,
     * and the certificate pins (hex) used in place of the hidden ones when set.
     */
    public String baseUrl = null;
    public String trustedKeys = null;
    public String[] trustedKeyHashes = null;

    /**
     * Resolves address against baseUrl by java.net.URL rules, so an absolute address is kept as it
     * is and a relative one is joined to baseUrl; returns null when URL rejects either part.
     */
    public final String serverAddress(String address) {
        try {
            return new URL(new URL(this.baseUrl), address).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The pins set for the update server, when there are any, replace the hidden ones. */
    private void usePinSettings(DbImporter importer) {
        // Replaced only when trustedKeys is set, and the hash list is copied with it even when
        // that list is null.
        if (this.trustedKeys != null) {
            importer.trustedKeys = this.trustedKeys;
            importer.trustedKeyHashes = this.trustedKeyHashes;
        }
    }

    /**
     * Imports into the first four LMDB stores plus the INFO record in memory; orgDb is left
     * out. The pinning data is decoded on every call, and the hash list is comma-separated.
     */
    public final DbImporter buildUpdateConfig() {
        String trustedKeys = ByteCodec.decodeToString("MzA4MjAxMjIzMDBkMDYwOTJhODY0ODg2ZjcwZDAxMDEwMTA1MDAwMzgyMDEwZjAwMzA4MjAxMGEwMjgyMDEwMTAwOWMzMDQ2YTY4OGNiMjQ3NzFjOTQ2NDhlOTMxODA0NDk0NmMxMDZjMjZhNjcwYTE4ODFjZGY1ZTkwZTVlMTVhM2NmMTUwY2QwNTFjZjYwZjE2MWE1ZjVhNTNkMWM3ZWVlZmY4MTk2YzQ5NWU2OTc2ODE2NGMyMjdjOTI4NTM1MDBhYzY1MjRmNzQ3ZjdjMTBlYzYwNzcxMTA3ZmIzNzk0NTBmZGI0MjM4MWIyY2U4YzI4ZDE0YzM5ZjcyOTlhYjI2OTMyNjI4NWQ5ZjI3ZGI1ZjUwYTEwYTdmNDEzN2RlZDdlNzhiNjczNTYwZjBiNGI1OTc2Yjc3YzU2Njc5NzA3ODQyMjhmNDViMWIwZmRjZTY1OWRkNmFkYjMzZDQ3N2M4OGZlZjYwZTVkMGFhY2Q5MDZhYTY0YTM1NWI1M2E2Mjk1OTYzMGZlOGYyY2ViNzJkNDU2ZjUwMzYxYzgzOTk0ZGRkYWY3NWZkMzIyNzA1YTU5YTJmNDRmYzcxMjcwYjk1MmU1YWJjMzk5M2MzYzc0YjFiMWIzNmQwMjk4MjExYjZlYTM1ZmE5OGYzZjcyMjA2ZGUxNDY3MTY0NGUyZjM1NTAxNTRhYmU3OTEwMTNhYWJjOWI1NmM5MjE0ZjYwYTI4NTFkOWNlMDJhNjNiZTIzMzE5MjM5MjA3NzYyMDQ4MzUwMjAzMDEwMDAx");
        String[] trustedHashes = ByteCodec.decodeToString("Mjg2ODliMzBlNGMzMDZhYWI1M2IwMjdiMjllMzZhZDZkZDFkY2Y0Yjk1Mzk5NDQ4MmNhODRiZGMxZWNhYzk5NiwzYTJmYmU5Mjg5MWU1N2ZlMDVkNTcwODdmNDhlNzMwZjE3ZTVhNWY1M2VmNDAzZDYxOGU1Yjc0ZDdhN2U2ZWNi").split(",");

        // Progress of this import goes to updateCallback.
        DbImporter importer = new DbImporter(this.updateCallback);
        importer.addEntry(ImportRecords.JUNK, this.junkDb);
        importer.addEntry(ImportRecords.CALL_CATEGORY, this.callCategoryDb);
        importer.addEntry(ImportRecords.CATEGORY, this.categoryDb);
        importer.addEntry(ImportRecords.LEVEL, this.levelDb);
        importer.addEntry(ImportRecords.INFO, this.memoryDatabase);
        // Set before usePinSettings, so configured pins override these.
        importer.trustedKeys = trustedKeys;
        importer.trustedKeyHashes = trustedHashes;
        usePinSettings(importer);
        return importer;
    }

    /**
     * Imports only into orgDb plus the INFO record, and reports through fallbackCallback.
     */
    public final DbImporter buildFallbackConfig() {
        String trustedKeys = ByteCodec.decodeToString("MzA4MjAxMjIzMDBkMDYwOTJhODY0ODg2ZjcwZDAxMDEwMTA1MDAwMzgyMDEwZjAwMzA4MjAxMGEwMjgyMDEwMTAwOWMzMDQ2YTY4OGNiMjQ3NzFjOTQ2NDhlOTMxODA0NDk0NmMxMDZjMjZhNjcwYTE4ODFjZGY1ZTkwZTVlMTVhM2NmMTUwY2QwNTFjZjYwZjE2MWE1ZjVhNTNkMWM3ZWVlZmY4MTk2YzQ5NWU2OTc2ODE2NGMyMjdjOTI4NTM1MDBhYzY1MjRmNzQ3ZjdjMTBlYzYwNzcxMTA3ZmIzNzk0NTBmZGI0MjM4MWIyY2U4YzI4ZDE0YzM5ZjcyOTlhYjI2OTMyNjI4NWQ5ZjI3ZGI1ZjUwYTEwYTdmNDEzN2RlZDdlNzhiNjczNTYwZjBiNGI1OTc2Yjc3YzU2Njc5NzA3ODQyMjhmNDViMWIwZmRjZTY1OWRkNmFkYjMzZDQ3N2M4OGZlZjYwZTVkMGFhY2Q5MDZhYTY0YTM1NWI1M2E2Mjk1OTYzMGZlOGYyY2ViNzJkNDU2ZjUwMzYxYzgzOTk0ZGRkYWY3NWZkMzIyNzA1YTU5YTJmNDRmYzcxMjcwYjk1MmU1YWJjMzk5M2MzYzc0YjFiMWIzNmQwMjk4MjExYjZlYTM1ZmE5OGYzZjcyMjA2ZGUxNDY3MTY0NGUyZjM1NTAxNTRhYmU3OTEwMTNhYWJjOWI1NmM5MjE0ZjYwYTI4NTFkOWNlMDJhNjNiZTIzMzE5MjM5MjA3NzYyMDQ4MzUwMjAzMDEwMDAx");
        String[] trustedHashes = ByteCodec.decodeToString("Mjg2ODliMzBlNGMzMDZhYWI1M2IwMjdiMjllMzZhZDZkZDFkY2Y0Yjk1Mzk5NDQ4MmNhODRiZGMxZWNhYzk5NiwzYTJmYmU5Mjg5MWU1N2ZlMDVkNTcwODdmNDhlNzMwZjE3ZTVhNWY1M2VmNDAzZDYxOGU1Yjc0ZDdhN2U2ZWNi").split(",");

        DbImporter importer = new DbImporter(this.fallbackCallback);
        importer.addEntry(ImportRecords.ORG, this.orgDb);
        importer.addEntry(ImportRecords.INFO, this.memoryDatabase);
        importer.trustedKeys = trustedKeys;
        importer.trustedKeyHashes = trustedHashes;
        usePinSettings(importer);
        return importer;
    }

    public final String fetchVersionInfo() {
        String errorMessage = null;
        if (!this.initialized) {
            errorMessage = "Junk manager not initialized";
        } else {
            boolean configured = false;
            // Addresses are resolved only on the first call; later calls reuse them even if
            // baseUrl changes.
            if (this.dataInfoUrl == null) {
                if (this.initialized) {
                    this.dataInfoUrl = serverAddress(ByteCodec.decodeToString("aHR0cHM6Ly9kbHMuaGtqdW5rY2FsbC5jb20vSEtHX2luZm8ueG1s"));
                    this.zipUrl = serverAddress(ByteCodec.decodeToString("aHR0cHM6Ly9kbHMuaGtqdW5rY2FsbC5jb20vZGxzLmFzcD9yZj1IS0cuWklQ"));
                    this.zipUrlWl2 = serverAddress(ByteCodec.decodeToString("aHR0cHM6Ly9kbHMuaGtqdW5rY2FsbC5jb20vZGxzLmFzcD9yZj1IS0dfV0wyLlpJUA(("));
                    // Only the info address is checked; a null archive address is caught later in
                    // runAction.
                    configured = this.dataInfoUrl != null;
                }
                if (!configured) {
                    errorMessage = "Failed to get data info url for hkjunkcall";
                    this.errorMessage = errorMessage;
                    return null;
                }
            }

            boolean success = false;
            // No callback, so progress of the info download is not reported, and only the INFO
            // record is imported.
            DbImporter importer = new DbImporter();
            importer.addEntry(ImportRecords.INFO, this.memoryDatabase);
            importer.trustedKeys = ByteCodec.decodeToString("MzA4MjAxMjIzMDBkMDYwOTJhODY0ODg2ZjcwZDAxMDEwMTA1MDAwMzgyMDEwZjAwMzA4MjAxMGEwMjgyMDEwMTAwOWMzMDQ2YTY4OGNiMjQ3NzFjOTQ2NDhlOTMxODA0NDk0NmMxMDZjMjZhNjcwYTE4ODFjZGY1ZTkwZTVlMTVhM2NmMTUwY2QwNTFjZjYwZjE2MWE1ZjVhNTNkMWM3ZWVlZmY4MTk2YzQ5NWU2OTc2ODE2NGMyMjdjOTI4NTM1MDBhYzY1MjRmNzQ3ZjdjMTBlYzYwNzcxMTA3ZmIzNzk0NTBmZGI0MjM4MWIyY2U4YzI4ZDE0YzM5ZjcyOTlhYjI2OTMyNjI4NWQ5ZjI3ZGI1ZjUwYTEwYTdmNDEzN2RlZDdlNzhiNjczNTYwZjBiNGI1OTc2Yjc3YzU2Njc5NzA3ODQyMjhmNDViMWIwZmRjZTY1OWRkNmFkYjMzZDQ3N2M4OGZlZjYwZTVkMGFhY2Q5MDZhYTY0YTM1NWI1M2E2Mjk1OTYzMGZlOGYyY2ViNzJkNDU2ZjUwMzYxYzgzOTk0ZGRkYWY3NWZkMzIyNzA1YTU5YTJmNDRmYzcxMjcwYjk1MmU1YWJjMzk5M2MzYzc0YjFiMWIzNmQwMjk4MjExYjZlYTM1ZmE5OGYzZjcyMjA2ZGUxNDY3MTY0NGUyZjM1NTAxNTRhYmU3OTEwMTNhYWJjOWI1NmM5MjE0ZjYwYTI4NTFkOWNlMDJhNjNiZTIzMzE5MjM5MjA3NzYyMDQ4MzUwMjAzMDEwMDAx");
            importer.trustedKeyHashes = ByteCodec.decodeToString("Mjg2ODliMzBlNGMzMDZhYWI1M2IwMjdiMjllMzZhZDZkZDFkY2Y0Yjk1Mzk5NDQ4MmNhODRiZGMxZWNhYzk5NiwzYTJmYmU5Mjg5MWU1N2ZlMDVkNTcwODdmNDhlNzMwZjE3ZTVhNWY1M2VmNDAzZDYxOGU1Yjc0ZDdhN2U2ZWNi").split(",");
            usePinSettings(importer);
            try {
                importer.download(this.dataInfoUrl, null);
                if (!importer.failed) {
                    success = true;
                }
            } catch (IOException e) {
                // This clears the thread's interrupt flag. The failure then returns null.
                Thread.interrupted();
            } catch (SAXException e) {
                // Treated as a failed download
            }

            if (success) {
                // Reads memoryDatabase, which this download has just filled.
                String versionInfo = parseVersionInfo();
                if (versionInfo == null) {
                    errorMessage = "Failed to get version information";
                } else {
                    return versionInfo;
                }
            } else {
                // A failed download reports the importer's message.
                errorMessage = importer.errorMessage != null ? importer.errorMessage : "Failed to get information from server";
            }
        }

        this.errorMessage = errorMessage;
        return null;
    }

    /**
     * Runs one update step with a prepared importer: action 1 downloads the archive for the
     * current mode, 2 imports the file at importer.archivePath, 3 imports this.inputStream, and
     * any other action imports nothing but still checks failed and the version. Returns the
     * version string, an empty string when returnEmptyString is set and no version is found, or
     * null with errorMessage set.
     */
    public final String runAction(int action, DbImporter importer, boolean returnEmptyString, boolean directDownload) {
        // Cleared first, so a null return with a null errorMessage means the manager was not
        // initialized.
        this.errorMessage = null;
        String errorMessage = null;

        if (!this.initialized) {
            return null;
        }

        try {
            if (action != 1) {
                if (action == 2) {
                    importer.onComplete();
                } else if (action == 3) {
                    importer.importArchive(this.inputStream);
                }
            } else {
                String downloadUrl = null;
                if (this.mode == 0) {
                    downloadUrl = this.zipUrl;
                } else if (this.mode == 1) {
                    downloadUrl = this.zipUrlWl2;
                }

                // With directDownload, update and time from an earlier fetchVersionInfo or
                // parseVersionInfo must already be present.
                if (!directDownload) {
                    if (fetchVersionInfo() == null) {
                        errorMessage = "Failed to get information from server";
                        this.errorMessage = errorMessage;
                        return null;
                    }
                }
                if (downloadUrl == null || this.update == null || this.time == null) {
                    errorMessage = "Failed to get version information from server";
                    this.errorMessage = errorMessage;
                    return null;
                }

                // Keeps only ASCII digits: update "2.0.15" gives "2015", so with prefix "P" and
                // time "T1" the token is "P2015T1".
                StringBuilder updateNumber = new StringBuilder();
                for (int i = 0; i < this.update.length(); i++) {
                    char c = this.update.charAt(i);
                    if (c <= '9' && c >= '0') {
                        updateNumber.append(c);
                    }
                }
                String accessToken = this.prefix + updateNumber.toString() + this.time;
                importer.download(downloadUrl, accessToken);
            }

            // Needed because download can return normally after a pinning or download failure.
            if (importer.failed) {
                errorMessage = importer.errorMessage;
                this.errorMessage = errorMessage;
                return null;
            }

            // Reads memoryDatabase, which the archive import fills through its INFO entry.
            String versionInfo = parseVersionInfo();
            if (versionInfo == null) {
                if (returnEmptyString) {
                    return "";
                }
                errorMessage = "Failed to get version information";
                this.errorMessage = errorMessage;
                return null;
            } else {
                return versionInfo;
            }
        } catch (IOException e) {
            // The interrupt flag is cleared and null is returned with the importer's message.
            Thread.interrupted();
        } catch (SAXException e) {
            // Treated as a failed update
        }
        // Reached only after an IOException or SAXException; the importer's message is null when
        // the failure came before processDatabase, such as an archive file that cannot be opened.
        this.errorMessage = importer.errorMessage;
        return null;
    }

    /**
     * Takes the first entry of memoryDatabase.map; when the map is empty, the fields keep their
     * earlier values and those can still be returned.
     */
    public final String parseVersionInfo() {
        Record record = null;
        Iterator<Map.Entry<String, Record>> iterator = this.memoryDatabase.map.entrySet().iterator();
        if (iterator.hasNext()) {
            record = iterator.next().getValue();
        }

        if (record != null) {
            this.update = record.buffer.getString("update");
            this.time = record.buffer.getString("time");
            this.version = record.buffer.getString("version");
        }

        // Any missing field gives null; otherwise the result is update, time and version joined by
        // single spaces.
        if (this.update == null || this.time == null || this.version == null) {
            return null;
        }
        return this.update + " " + this.time + " " + this.version;
    }
}
