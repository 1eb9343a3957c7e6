/*
 * Formats ids as unsigned decimal: -1L becomes 18446744073709551615.
 */
package brs.util;

public final class Convert {
    private Convert() {
    }

    public static String toUnsignedLong(long objectId) {
        return Long.toUnsignedString(objectId);
    }
}
