/*
 * A stateless plist true value; toString gives the text "true".
 */
package com.cynovik.plist.util;

/**
 * The {@code <true/>} value.
 */
public class True extends PListObject {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "true";
    }
}
