package app.core;

import app.codec.ByteCodec;

public abstract class Storage {

    public String name;
    public String primaryField;
    public boolean readOnly = false;

    /** primaryField как byte[] для быстрого сравнения с byte[] ключом */
    public byte[] primaryFieldBytes;

    /**
     * primaryFieldBytes stays null when primaryField is null. Subclasses compare it against byte[]
     * keys.
     */
    public Storage(String name, String primaryField, boolean readOnly) {
        this.name = name;
        this.primaryField = primaryField;
        if (primaryField != null)
            this.primaryFieldBytes = ByteCodec.toUtf8Bytes(primaryField);
        this.readOnly = readOnly;
    }

    public abstract Record read(byte[] key, boolean indexLookup);

    /**
     * The base class only enforces readOnly. Overrides call super first so a read-only storage
     * throws before changing anything.
     */
    public void write(Record r, byte[] key) {
        if (readOnly)
            throw new StoreException("Attempting to write on a readonly storage:" + name);
    }

    public boolean delete(byte[] key) {
        if (readOnly)
            throw new StoreException("Attempting to delete from a readonly storage:" + name);

        // The base class never deletes anything and reports false.
        return false;
    }

    public abstract void finish(boolean failed);

}
