/*
 * Receives pages of dumped key-value entries and writes each one into the target table as a Record
 * stored under its own key. Entries with a null value are not written; they are logged by their
 * key and skipped.
 */
package com.obdalio.headuckblocker.service;

import java.util.List;

import norneno.PageDumper;

import app.core.AbstractStorage;
import app.core.Record;
import app.lmdb.LmdbTable;

final class ConvertEntryListener implements PageDumper.EntryConsumer {
	
    private final AbstractStorage storage;
    public ConvertEntryListener(LmdbTable targetTable, String tableName) {
        storage = targetTable;
    }
    
    @Override
    public void accept(List<PageDumper.KeyValue> entries) {
        for (PageDumper.KeyValue entry : entries) {
			if(entry.value != null) {
				storage.write(new Record(entry.value), entry.key);
			} else {
				UserDbService.LOG.e("Invalid entry " + new String(entry.key));
			}
        }
    }
}
