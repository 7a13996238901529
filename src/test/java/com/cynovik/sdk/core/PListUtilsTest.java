/*
 * Parses one plist XML text holding each value type through PListUtils and checks the typed
 * objects it yields, both through the dictionary's own getters and through PListUtils' defaulting
 * helpers.
 */
package com.cynovik.sdk.core;

import android.app.Application;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListReal;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.util.PListUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PListUtilsTest {
    /**
     * One root dictionary covering an escaped entity, a self-closed empty string, integer, real,
     * both booleans and an array mixing a nested dictionary with a bare integer.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<plist version=\"1.0\"><dict>"
            + "<key>title</key><string>Cliffs &amp; caves</string>"
            + "<key>empty</key><string/>"
            + "<key>count</key><integer>42</integer>"
            + "<key>radius</key><real>12.5</real>"
            + "<key>free</key><true/>"
            + "<key>locked</key><false/>"
            + "<key>waypoints</key><array><dict><key>id</key><string>7</string></dict><integer>3</integer></array>"
            + "</dict></plist>";

    @Test
    public void parsesEveryValueType() throws Exception {
        // The root element is cast to PListDict because the document's top level is a dict.
        PListDict dict = (PListDict) PListUtils.getPListFromInputStream(
                new ByteArrayInputStream(PLIST.getBytes(StandardCharsets.UTF_8))).getRootElement();

        assertEquals("Cliffs & caves", dict.getConfiguration("title").getValue());
        // A self-closed string yields an empty string, not null; a key that is absent yields null
        // instead, as checked below.
        assertEquals("", dict.getConfiguration("empty").getValue());
        assertEquals(Integer.valueOf(42), ((PListInteger) dict.getConfigurationObject("count")).getValue());
        assertEquals(12.5f, ((PListReal) dict.getConfigurationObject("radius")).getValue(), 0.0001f);
        assertTrue(dict.getConfigurationObject("free") instanceof True);
        assertTrue(dict.getConfigurationObject("locked") instanceof False);
        // The defaults passed here are the opposite of the stored values, so a passing assertion
        // proves the stored value was read rather than the default returned.
        assertTrue(PListUtils.getBooleanWithDefault(dict, "free", false));
        assertFalse(PListUtils.getBooleanWithDefault(dict, "locked", true));
        assertEquals(42, PListUtils.getIntWithDefault(dict, "count", 0));
        assertNull(dict.getConfiguration("missing"));

        PListArray waypoints = dict.getConfigurationArray("waypoints");
        assertEquals(2, waypoints.size());
        // Array items keep their own types; toString gives the value's text, so the integer 3
        // reads as "3".
        assertEquals("7", ((PListDict) waypoints.get(0)).getConfigurationObject("id").toString());
        assertEquals("3", waypoints.get(1).toString());
    }
}
