package app.core;

import app.codec.ByteCodec;

public abstract class Storage {

    public String name;
    public String path;
    public boolean readOnly = false;

    /** путь как byte[] для быстрого сравнения с byte[] ключом */
    public byte[] pathBytes;

    /**
     * pathBytes stays null when path is null. Subclasses compare it against byte[] keys.
     */
    public Storage(String name, String path, boolean readOnly) {
        this.name = name;
        this.path = path;
        if (path != null)
            this.pathBytes = ByteCodec.toUtf8Bytes(path);
        this.readOnly = readOnly;
    }

    public abstract Record read(byte[] key, boolean first);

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
