package com.valvalio.common.msgs.datas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's DataBuf (not served by any registry). An ordered tree: each key holds a
 * list of values, the index is the occurrence, and a value is a String or a DataBuf.
 */
public class DataBuf implements IDataBuf {

    private final Map<String, List<Object>> entries = new LinkedHashMap<String, List<Object>>();

    /** The first key, or null for an empty buffer. */
    public String getRootKey() {
        return entries.isEmpty() ? null : entries.keySet().iterator().next();
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    /** The value at that occurrence, or null where it is absent. */
    public Object get(String key, int index) {
        List<Object> values = entries.get(key);
        return values == null || index < 0 || index >= values.size() ? null : values.get(index);
    }

    /** Null where that occurrence is absent or is not a DataBuf. */
    public DataBuf getBuf(String key, int index) {
        Object value = get(key, index);
        return value instanceof DataBuf ? (DataBuf) value : null;
    }

    /** Null where that occurrence is absent or is a DataBuf. */
    public String getString(String key, int index) {
        Object value = get(key, index);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public boolean containsKey(String key, int index) {
        return get(key, index) != null;
    }

    /** Sets occurrence index of key; the occurrences before it that are missing stay null. */
    @Override
    public void put(String key, Object value, int index) {
        List<Object> values = entries.computeIfAbsent(key, k -> new ArrayList<Object>());
        while (values.size() <= index) {
            values.add(null);
        }
        values.set(index, value);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
