// Stand-in for org.fusesource.lmdbjni (not served in a usable form): a key/value pair read by a cursor.
package org.fusesource.lmdbjni;

public final class Entry {
    private final byte[] key;
    private final byte[] value;

    Entry(byte[] key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }
}
