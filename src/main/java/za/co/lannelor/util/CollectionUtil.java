package za.co.lannelor.util;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.function.Function;
import java8.util.function.Predicate;

public class CollectionUtil {

    /**
     * A stream filter that keeps the first element of each key.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The seen set lives in the returned predicate, so use each one for a single stream. It is
        // concurrent so a parallel stream can share it. A null key throws.
        Set<Object> seen = Collections.newSetFromMap(new ConcurrentHashMap<>());
        return t -> seen.add(keyExtractor.apply(t));
    }
}
