/*
 * Holds an array element's children in document order: the XML handler adds each scalar when its
 * element closes, and a nested dict or array when it opens, before its own contents.
 */
package com.cynovik.plist.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of values, in document order.
 */
public class PListArray extends PListObject implements Iterable<PListObject> {
    private static final long serialVersionUID = 1L;

    private final List<PListObject> mItems = new ArrayList<>();

    public void add(PListObject item) {
        mItems.add(item);
    }

    public PListObject get(int index) {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException from the backing list.
        return mItems.get(index);
    }

    public int size() {
        return mItems.size();
    }

    @Override
    public Iterator<PListObject> iterator() {
        return mItems.iterator();
    }

    @Override
    public String toString() {
        return mItems.toString();
    }
}
