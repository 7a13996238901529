package com.cynovik.plist;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for Apple XML property lists: plist, dict/key, array, string, integer, real, true
 * and false. Other elements are skipped. One handler parses one document; read it with getPList.
 */
public class PListXMLHandler extends DefaultHandler {

    /** An open dict or array, with the key read for its next value (dicts only). */
    private static final class Container {
        final PListObject object;
        String pendingKey;

        Container(PListObject object) {
            this.object = object;
        }
    }

    private final Deque<Container> mOpen = new ArrayDeque<>();
    private PListObject mRoot;
    /** Text of the current key or scalar element; null while outside one. */
    private StringBuilder mText;

    public PList getPList() {
        return mRoot == null ? null : new PList(mRoot);
    }

    /**
     * The plist DOCTYPE names Apple's DTD; an empty one is used so the parser never fetches it.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        mOpen.clear();
        mRoot = null;
        mText = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = elementName(localName, qName);
        switch (name) {
            case "dict":
                open(new PListDict());
                break;
            case "array":
                open(new PListArray());
                break;
            case "key":
            case "string":
            case "integer":
            case "real":
                mText = new StringBuilder();
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may hand the text of one element over in several calls.
        if (mText != null) {
            mText.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = elementName(localName, qName);
        switch (name) {
            case "dict":
            case "array":
                mOpen.pop();
                break;
            case "key":
                if (!mOpen.isEmpty()) {
                    mOpen.peek().pendingKey = takeText();
                }
                break;
            case "string":
                addValue(new PListString(takeText()));
                break;
            case "integer":
                addValue(new PListInteger(takeText()));
                break;
            case "real":
                addValue(new PListReal(takeText()));
                break;
            case "true":
                addValue(new True());
                break;
            case "false":
                addValue(new False());
                break;
            default:
                break;
        }
    }

    private static String elementName(String localName, String qName) {
        return localName == null || localName.isEmpty() ? qName : localName;
    }

    private String takeText() {
        String text = mText == null ? "" : mText.toString();
        mText = null;
        return text;
    }

    private void open(PListObject container) {
        addValue(container);
        mOpen.push(new Container(container));
    }

    private void addValue(PListObject value) {
        Container parent = mOpen.peek();
        if (parent == null) {
            if (mRoot == null) {
                mRoot = value;
            }
        } else if (parent.object instanceof PListDict) {
            // A value with no key before it has nowhere to go in a dict and is dropped.
            if (parent.pendingKey != null) {
                ((PListDict) parent.object).put(parent.pendingKey, value);
                parent.pendingKey = null;
            }
        } else {
            ((PListArray) parent.object).add(value);
        }
    }
}
