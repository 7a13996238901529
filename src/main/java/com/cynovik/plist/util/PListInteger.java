package com.cynovik.plist.util;

/**
 * An integer value. The text is kept as read and converted by getValue, so a number outside the
 * int range still reads as text (toString) and fails only in getValue.
 */
public class PListInteger extends PListObject {
    private static final long serialVersionUID = 1L;

    private final String mRaw;

    public PListInteger(String raw) {
        mRaw = raw == null ? "" : raw.trim();
    }

    /**
     * @throws NumberFormatException when the text is not an int
     */
    public Integer getValue() {
        return Integer.valueOf(mRaw);
    }

    @Override
    public String toString() {
        return mRaw;
    }
}
