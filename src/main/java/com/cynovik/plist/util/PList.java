package com.cynovik.plist.util;

/**
 * A parsed plist document: the one value inside the plist element (a dict, an array or a scalar).
 */
public class PList {
    private final PListObject mRootElement;

    public PList(PListObject rootElement) {
        mRootElement = rootElement;
    }

    public PListObject getRootElement() {
        return mRootElement;
    }
}
