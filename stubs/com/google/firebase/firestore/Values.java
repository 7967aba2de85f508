/* Part of the in-memory Firestore stand-in: copying, comparing and looking up field values. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Values {

    /** Marks a field that is not in the document (as opposed to one holding null). */
    static final Object ABSENT = new Object();

    private Values() {
    }

    /** A deep copy as the store keeps it: Integer/Short/Byte become Long, Float becomes Double. */
    static Object normalize(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Map) return normalizeMap((Map<?, ?>) v);
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(normalize(o));
            return out;
        }
        if (v instanceof Object[]) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Object[]) v) out.add(normalize(o));
            return out;
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    static Map<String, Object> normalizeMap(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Field names must be strings.");
            out.put((String) e.getKey(), normalize(e.getValue()));
        }
        return out;
    }

    /** Merges source into target, descending into maps present on both sides. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                Map<String, Object> nested = new LinkedHashMap<>((Map<String, Object>) old);
                merge(nested, (Map<String, Object>) e.getValue());
                target.put(e.getKey(), nested);
            } else {
                target.put(e.getKey(), normalize(e.getValue()));
            }
        }
    }

    /** The value at path, or ABSENT. */
    static Object lookup(Map<String, Object> data, List<String> path) {
        Object cur = data;
        for (String seg : path) {
            if (!(cur instanceof Map)) return ABSENT;
            Map<?, ?> m = (Map<?, ?>) cur;
            if (!m.containsKey(seg)) return ABSENT;
            cur = m.get(seg);
        }
        return cur;
    }

    /** Equality as a query filter sees it: numbers compare numerically whatever their type. */
    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compareNumbers((Number) a, (Number) b) == 0;
        return Objects.equals(a, b);
    }

    private static boolean integral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static int compareNumbers(Number a, Number b) {
        if (integral(a) && integral(b)) return Long.compare(a.longValue(), b.longValue());
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Ordering: null, booleans, numbers (numerically), dates, strings (lexicographically), others. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2: return compareNumbers((Number) a, (Number) b);
            case 3: return ((Date) a).compareTo((Date) b);
            case 4: return ((String) a).compareTo((String) b);
            case 5: return String.valueOf(a).compareTo(String.valueOf(b));
            default: return 0;
        }
    }
}
