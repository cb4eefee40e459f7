package shz.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 转Set
 */
public final class ToSet {
    private ToSet() {throw new IllegalStateException();}

    /**
     * Null or no values give an empty set.
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return values == null ? new HashSet<>() : new HashSet<>(Arrays.asList(values));
    }
}
