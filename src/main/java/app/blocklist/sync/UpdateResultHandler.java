/*
 * Writes each key and value pair from a page dump into the given storage, wrapping the value in a
 * new Record under the entry's key; the name argument is not kept.
 */
package app.blocklist.sync;

import app.core.AbstractStorage;
import app.core.Record;

import java.util.List;

import norneno.PageDumper;

public final class UpdateResultHandler implements PageDumper.EntryConsumer{
    public final AbstractStorage store;

    public UpdateResultHandler( AbstractStorage store, String name ){
        this.store = store;
    }

    @Override
    public final void accept( List<PageDumper.KeyValue> entries ){
        for(PageDumper.KeyValue entry : entries){
            if( entry.value != null){
                // Entries arrive in list order, so a key that appears twice gets its later value
                // written last.
                this.store.write( new Record( entry.value ), entry.key );
            }else{
                // entry without a value: nothing is stored
                new String(entry.key);
            }
        }
    }
}
