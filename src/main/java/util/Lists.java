/*
 * Static helpers that walk a list once in order, applying a Filter or a mapping function, and
 * return either a new list (filter, map) or the first match (find); the input list itself is not
 * changed.
 */
package util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Small list helpers: filter, find (first match or null) and map, each into a new list.
 */
public final class Lists {
    private Lists() {
    }

    public interface Filter<T> {
        boolean isIncluded(T obj);
    }

    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        List<T> found = new ArrayList<>();
        for (T item : list) {
            if (filter.isIncluded(item)) {
                found.add(item);
            }
        }
        return found;
    }

    /**
     * A null result cannot tell no match apart from a matching null element.
     */
    public static <T> T find(List<T> list, Filter<T> filter) {
        for (T item : list) {
            if (filter.isIncluded(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T, R> List<R> map(List<T> list, Function<T, R> mapper) {
        List<R> mapped = new ArrayList<>();
        for (T item : list) {
            mapped.add(mapper.apply(item));
        }
        return mapped;
    }
}
