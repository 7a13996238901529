package com.cynovik.plist.util;

import java.io.Serializable;

/**
 * Base of every value read from a plist. toString() gives the raw value: the text of a string,
 * integer or real, "true"/"false" for booleans.
 */
public abstract class PListObject implements Serializable {
    private static final long serialVersionUID = 1L;
}
