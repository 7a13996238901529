package com.cynovik.guide;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * App-wide lookup tables.
 */
public final class Constants {

    /**
     * Flag image shown for a guide language, keyed by the language code the catalog uses.
     * Languages without an entry fall back to R.drawable.en where the flags are drawn.
     */
    public static final Map<String, Integer> FLAG_IMAGES;

    static {
        Map<String, Integer> flags = new HashMap<>(2);
        flags.put("en", R.drawable.en);
        flags.put("fr", R.drawable.fr);
        FLAG_IMAGES = Collections.unmodifiableMap(flags);
    }

    private Constants() {
    }
}
