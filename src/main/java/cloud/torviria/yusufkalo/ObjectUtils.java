/*
 * Gives equality that tolerates null, for ids and uris that may be missing.
 */
package cloud.torviria.yusufkalo;

/**
 * Comparison of values that may be null.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Two nulls are equal; otherwise a.equals(b). */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
