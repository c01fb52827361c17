// Stand-in for org.fusesource.lmdbjni (not served in a usable form): a fixed-size buffer for keys and values (heap memory here).
package org.fusesource.lmdbjni;

import java.util.Arrays;

public final class NativeBuffer {
    byte[] data;

    private NativeBuffer(int capacity) {
        data = new byte[capacity];
    }

    public static NativeBuffer create(long capacity) {
        return new NativeBuffer((int) capacity);
    }

    public void write(long at, byte[] src, int srcPos, int len) {
        if (at < 0 || at + len > data.length)
            throw new IllegalArgumentException("write past the buffer end: " + (at + len) + " > " + data.length);
        System.arraycopy(src, srcPos, data, (int) at, len);
    }

    public void delete() {
        data = null;
    }

    byte[] bytes(int len) {
        return Arrays.copyOf(data, len);
    }
}
