package com.obdalio.headuckblocker.service;

import app.updater.DbImporter;
import logging.Logger;
import logging.LoggerFactory;

/**
 * The junk-database update service. Only what the importer uses so far.
 */
public class UpdateService {

    public static final Logger logger = LoggerFactory.getLogger("UpdateService");

    /**
     * Told the progress of a download or import.
     */
    public interface ProgressReporter extends DbImporter.UpdateCallback {
        void reportProgress(long total, long progress) throws InterruptedException;
    }
}
