// Stand-in for org.fusesource.lmdbjni (not served in a usable form): LMDB flag values.
package org.fusesource.lmdbjni;

public final class Constants {
    public static final int NOOVERWRITE = 0x10;
    public static final int DUPSORT = 0x04;
    public static final int CREATE = 0x40000;
    public static final int NOTLS = 0x200000;

    private Constants() {
    }
}
