package com.cynovik.plist.util;

/**
 * A real value, read as a float. toString keeps the text as written, with its full precision.
 */
public class PListReal extends PListObject {
    private static final long serialVersionUID = 1L;

    private final String mRaw;

    public PListReal(String raw) {
        mRaw = raw == null ? "" : raw.trim();
    }

    /**
     * @throws NumberFormatException when the text is not a number
     */
    public Float getValue() {
        return Float.valueOf(mRaw);
    }

    @Override
    public String toString() {
        return mRaw;
    }
}
