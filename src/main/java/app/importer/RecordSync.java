/*
 * Holds only a static logger with the tag RecordSync.
 */
package app.importer;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Applies the changes of a live list (RecordStore.Handle) to its screen.
 */
public final class RecordSync {
    public static final Logger LOG = LoggerFactory.getLogger("RecordSync");
}
