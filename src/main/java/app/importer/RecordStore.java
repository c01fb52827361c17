/*
 * Holds the per-list Handle: the sorted list on screen, plus queues of records and change events
 * gathered while a load runs, and a reset flag.
 */
package app.importer;

import app.block.EventHub;
import app.core.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Live lists of a user database. A Handle is the source of a list result: records and change
 * events that arrive meanwhile wait in it until the screen applies them (kind 1 add, 2 remove,
 * 4 clear).
 */
public final class RecordStore {

    public static final class Handle implements JunkTask.Source {
        public boolean reset = false;
        public final RecordList list;
        public final List<Record> pendingRecords = new ArrayList<>();
        public final List<EventHub.EventFilter> pendingEvents = new ArrayList<>();

        public Handle(RecordList list) {
            this.list = list;
        }
    }
}
