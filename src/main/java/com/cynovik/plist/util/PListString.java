/*
 * Wraps a plist string value that is never null: both constructors turn a missing value into "",
 * which getValue and toString both return.
 */
package com.cynovik.plist.util;

/**
 * A string value. An empty element gives "".
 */
public class PListString extends PListObject {
    private static final long serialVersionUID = 1L;

    private final String mValue;

    public PListString() {
        this("");
    }

    public PListString(String value) {
        mValue = value == null ? "" : value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
