/*
 * Null and blank checks for strings, string arrays, object arrays and collections.
 */
package shz.core;

import java.util.Arrays;
import java.util.Collection;

/**
 * 空值判断
 */
public final class NullHelp {
    private NullHelp() {throw new IllegalStateException();}

    /**
     * trim drops every character up to space, so a string of only tabs or newlines is blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean nonBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Null, empty, or holding only blank strings.
     */
    public static boolean isBlank(String[] array) {
        // Null elements count as blank, since isBlank(String) accepts null.
        return array == null || Arrays.stream(array).allMatch(NullHelp::isBlank);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
