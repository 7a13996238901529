/*
 * Parses XML property lists from files or streams with one lazily created SAX parser, and reads
 * typed values out of parsed dictionaries with fallbacks. Both parse entry points create the
 * parser on first use, parse under a shared lock so concurrent callers never drive the single
 * parser at once, and return the tree built by a fresh handler. The getter helpers deal with a
 * missing key or an unexpected type by returning the supplied default, or null in the case of
 * getStringOrNull.
 */
package com.cynovik.sdk.core.util;

import android.util.Log;

import com.cynovik.plist.PListXMLHandler;
import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class PListUtils {

    private static final String TAG = "PListUtils";

    private static SAXParser sParser;

    /**
     * This runs before every parse. After a successful creation it does nothing; on failure it
     * only logs, which leaves the field null.
     */
    private static void initParser() {
        if (sParser == null) {
            try {
                sParser = SAXParserFactory.newInstance().newSAXParser();
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "ParserConfigurationException");
                e.printStackTrace();
            } catch (SAXException e) {
                Log.e(TAG, "SAXException");
                e.printStackTrace();
            }
        }
    }

    public static PList getPListFromInputStream(final InputStream is) throws IllegalStateException, IOException, SAXException {
        if (is == null) {
            return null;
        }

        initParser();
        PListXMLHandler parserHandler = new PListXMLHandler();
        // Both parse methods lock the same constant, which serialises use of the shared parser,
        // while each call still gets its own handler.
        synchronized(TAG) {
            sParser.parse(is, parserHandler);
        }
        return parserHandler.getPList();
    }

    public static String getStringFromInputStream(final InputStream is) {
        if (is == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        Scanner s = new Scanner(is);
        // Scanner splits the input on whitespace and the tokens are joined with nothing between
        // them, so the input "a b\nc" yields "abc".
        while (s.hasNext()) {
            buffer.append(s.next());
        }
        return buffer.toString();
    }

    public static PList getPListFromFile(final File file) throws IOException, SAXException {
        // A null or missing file gives null rather than an exception, which the guide loaders
        // treat as absent content.
        if (file == null || !file.exists()) {
            return null;
        }

        initParser();
        PListXMLHandler parserHandler = new PListXMLHandler();
        synchronized(TAG) {
            sParser.parse(file, parserHandler);
        }
        return parserHandler.getPList();
    }


    public static String getConfigurationWithDefault(PListDict dict, String key, String defaultValue) {
        PListString elem = dict.getConfiguration(key);
        if (elem == null) {
            return defaultValue;
        }

        return elem.getValue();
    }

    public static String getStringOrNull(PListDict dict, String key) {
        String value = null;
        PListString elem = dict.getConfiguration(key);
        if (elem != null) {
            value = elem.getValue();
        }
        return value;
    }

    public static int getIntWithDefault(PListDict dict, String key, int defaultValue) {
        PListObject obj = dict.getConfigurationObject(key);
        // Accepts either an integer entry or a string holding a decimal integer: "42" gives 42,
        // while "4x" logs the parse error and gives the default.
        if (obj instanceof PListInteger) {
            return ((PListInteger) obj).getValue();
        } else if (obj instanceof PListString) {
            try {
                return Integer.parseInt(((PListString) obj).getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return defaultValue;
        }
        return defaultValue;
    }


    public static double getDoubleWithDefault(PListDict dict, String key, double defaultValue) {
        PListObject obj = dict.getConfigurationObject(key);

        if (obj instanceof PListReal) {
            return ((PListReal) obj).getValue().floatValue();
        } else if(obj instanceof  PListString) {
            try {
                return Double.parseDouble(((PListString) obj).getValue());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            return defaultValue;
        }
        return defaultValue;
    }

    public static boolean getBooleanWithDefault(PListDict dict, String key, boolean defaultValue) {
        // Only the plist true and false objects change the result; a string such as "true" under
        // the key still returns the default.
        boolean retValue = defaultValue;
        if (dict.containsKey(key)) {
            PListObject obj = dict.getConfigurationObject(key);
            if (obj instanceof True) {
                retValue = true;
            } else if (obj instanceof False) {
                retValue = false;
            }
        }
        return retValue;
    }
}
