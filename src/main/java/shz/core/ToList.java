package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 转List
 */
public final class ToList {
    private ToList() {throw new IllegalStateException();}

    /**
     * A list in stream order, sized up front. Null elements are kept.
     */
    public static <T> List<T> explicitCollect(Stream<T> stream, int size) {
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(size)));
    }
}
