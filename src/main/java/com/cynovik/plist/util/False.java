/*
 * Plist false value; PListDict.getConfiguration turns it into the string "false" via toString.
 */
package com.cynovik.plist.util;

/**
 * The {@code <false/>} value.
 */
public class False extends PListObject {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "false";
    }
}
