/*
 * Cuts a collection into batches of a fixed size and joins batches back together. The join either
 * keeps every element in batch order or drops duplicates into a hash set.
 */
package com.ixtavan.storm.sun.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitMergeUtil {
    public static <T> Collection<T> merge(List<Collection<T>> splits) {
        if (null == splits || splits.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> list = new ArrayList<>();
        for (Collection<T> split : splits) {
            // Elements are appended in batch order and duplicates are kept.
            list.addAll(split);
        }
        return list;
    }

    public static <T> Set<T> mergeDistinct(Collection<Collection<T>> splits) {
        if (null == splits || splits.isEmpty()) {
            return Collections.emptySet();
        }
        // A HashSet removes duplicates by equals and hashCode but does not keep any order.
        Set<T> set = new HashSet<>();
        for (Collection<T> split : splits) {
            set.addAll(split);
        }
        return set;
    }

    public static <T> Collection<Collection<T>> split(Collection<T> origin, int batchSize) {
        // Null or empty origin, or a batchSize of zero or below, gives a single batch holding
        // origin itself, which may be null.
        if (origin == null || origin.isEmpty() || batchSize <= 0) {
            return Collections.singletonList(origin);
        }
        int size = origin.size();
        // Ceiling division: 25 items with batchSize 10 give (25 - 1) / 10 + 1 = 3 batches.
        int len = (origin.size() - 1) / batchSize + 1;
        Collection<Collection<T>> result = new ArrayList<>(len);
        int i = 0;
        List<T> slice = null;
        for (T item : origin) {
            if (slice == null) {
                // The last slice is sized to the remainder: at i = 20 of 25 it is min(10, 5) = 5.
                slice = new ArrayList<>(Math.min(batchSize, size - i));
            }
            slice.add(item);
            ++i;
            // The i == size test closes the final, shorter batch, which never reaches batchSize.
            if (slice.size() >= batchSize || i == size) {
                result.add(slice);
                slice = null;
            }
        }
        return result;
    }

    public static <T> List<List<T>> split(List<T> origin, int batchSize) {
        if (origin == null || origin.isEmpty() || batchSize <= 0) {
            return Collections.singletonList(origin);
        }
        int size = origin.size();
        int len = (origin.size() - 1) / batchSize + 1;
        List<List<T>> result = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            // Batches are subList views over origin, not copies; for 25 items and batch size 10
            // the ranges are [0,10), [10,20) and [20,25).
            result.add(origin.subList(i * batchSize, ((i + 1) * batchSize) < size ? (i + 1) * batchSize : size));
        }
        return result;
    }
}
