/*
 * Joins two strings, and maps field width codes to sizes in bytes and bits.
 */
package app.text;

/** Small string and field-width helpers. */
public class MiscHelpers {

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    /** Width in bits of a field of the given width code (1: 16, 2: 32, 3: 64, 4: 16). */
    public static int fieldBitWidth(int widthCode) {
        return fieldByteSize(widthCode) * 8;
    }

    /** Size in bytes of a field of the given width code (1: 2, 2: 4, 3: 8, 4: 2). */
    public static int fieldByteSize(int widthCode) {
        // Only codes 2 and 3 are special; every other code, including 0 or a negative one, gives 2
        // bytes. Code 3 gives 8 bytes, which fieldBitWidth turns into 64 bits.
        switch (widthCode) {
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 2;
        }
    }
}
