package com.cynovik.plist.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value pairs of a plist dict, kept in document order. The typed getters return null for a
 * missing key.
 */
public class PListDict extends PListObject {
    private static final long serialVersionUID = 1L;

    private final Map<String, PListObject> mMap = new LinkedHashMap<>();

    public void put(String key, PListObject value) {
        mMap.put(key, value);
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public int size() {
        return mMap.size();
    }

    public Collection<PListObject> values() {
        return mMap.values();
    }

    public PListObject getConfigurationObject(String key) {
        return mMap.get(key);
    }

    /**
     * A string value as is. An integer, real or boolean is given as a string of its raw value; a
     * dict or an array throws ClassCastException.
     */
    public PListString getConfiguration(String key) {
        PListObject obj = mMap.get(key);
        if (obj == null || obj instanceof PListString) {
            return (PListString) obj;
        }
        if (obj instanceof PListDict || obj instanceof PListArray) {
            throw new ClassCastException("plist value for " + key + " is not a string");
        }
        return new PListString(obj.toString());
    }

    public PListString getConfigurationWithDefault(String key, PListString defaultValue) {
        PListString value = getConfiguration(key);
        return value != null ? value : defaultValue;
    }

    /**
     * An integer value, or a string holding one. Any other type gives null.
     */
    public PListInteger getConfigurationInteger(String key) {
        PListObject obj = mMap.get(key);
        if (obj instanceof PListInteger) {
            return (PListInteger) obj;
        }
        return obj instanceof PListString ? new PListInteger(((PListString) obj).getValue()) : null;
    }

    /**
     * An array value; null when missing or of another type.
     */
    public PListArray getConfigurationArray(String key) {
        PListObject obj = mMap.get(key);
        return obj instanceof PListArray ? (PListArray) obj : null;
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
