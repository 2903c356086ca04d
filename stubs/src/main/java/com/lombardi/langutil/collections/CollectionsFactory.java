/*
 * Stand-in for Lombardi's langutil CollectionsFactory, which cannot be had: builds the
 * plain java.util collections.
 */
package com.lombardi.langutil.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionsFactory {

    private CollectionsFactory() {
    }

    public static <T> List<T> newArrayList() {
        return new ArrayList<T>();
    }

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    @SafeVarargs
    public static <T> Set<T> buildSmallSet(T... elements) {
        return new LinkedHashSet<T>(Arrays.asList(elements));
    }
}
