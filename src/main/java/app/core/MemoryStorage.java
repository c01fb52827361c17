package app.core;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

public final class MemoryStorage extends Storage {

    public TreeMap<String, Record> map;

    public MemoryStorage(
        String name, 
        String primaryField, 
        TreeMap<String, Record> map
    ) {
        super(name, primaryField, false);
        this.map = map;
    }

    @Override
    public final void finish(boolean failed) {
        // After finish the map is dropped, so a later write fails with NullPointerException.
        map = null;
    }

    @Override
    public final Record read(byte[] keyBytes, boolean indexLookup) {
        throw new NullPointerException();
    }

    @Override
    public final void write(Record record, byte[] key) {
        super.write(record, key);
        
        // The stored copy leaves the primary field out.
        byte[] indexed = record.copyWithout(primaryFieldBytes);
        Record r = new Record(indexed);
        // The key is decoded as UTF-8. A repeated key replaces the earlier record.
        map.put(new String(key, StandardCharsets.UTF_8), r);
    }

}
