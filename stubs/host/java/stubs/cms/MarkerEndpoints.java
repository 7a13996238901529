// Stand-in part: the CMS's map marker endpoints (sdk MarkerManager): the count of markers changed
// since a time, and the markers folder zipped.
package stubs.cms;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import stubs.cms.CmsServer.Reply;
import stubs.cms.CmsServer.Request;

/**
 * Content: markers/map_markers.plist (root array of marker dicts, each with a "modified" string,
 * ISO-8601 UTC), markers/map_categories.json, markers/category/*, markers/&lt;id&gt;/*.
 */
final class MarkerEndpoints {
    private final Content mContent;

    MarkerEndpoints(Content content) {
        mContent = content;
    }

    void register(CmsServer server) {
        server.route("/store/map_markers_count/", this::count);
        server.route("/store/map_markers/", this::markers);
    }

    /**
     * GET /store/map_markers_count/&lt;appId&gt;/?since_timestamp=yyyyMMdd HH:mm:ss Z: how many
     * markers were modified after that time (all of them without a time).
     */
    private Reply count(Request request) throws IOException {
        String since = request.param("since_timestamp");
        Date sinceDate = null;
        if (since != null) {
            try {
                sinceDate = new SimpleDateFormat("yyyyMMdd HH:mm:ss Z", Locale.US).parse(since);
            } catch (ParseException e) {
                return Reply.error(400, "bad since_timestamp: " + since);
            }
        }
        int count = 0;
        for (Element marker : markerDicts()) {
            Instant modified = modified(marker);
            if (sinceDate == null || modified == null || modified.isAfter(sinceDate.toInstant())) {
                count++;
            }
        }
        return Reply.number(count);
    }

    /** GET /store/map_markers/&lt;appId&gt;/: the markers folder zipped. */
    private Reply markers(Request request) throws IOException {
        File dir = mContent.file("markers");
        if (!new File(dir, "map_markers.plist").isFile()) {
            return Reply.notFound("markers");
        }
        return Reply.zip(Content.pack(dir, null));
    }

    private List<Element> markerDicts() throws IOException {
        List<Element> dicts = new ArrayList<>();
        Element array = firstElement(parse(mContent.file("markers/map_markers.plist")).getDocumentElement());
        for (Node n = array == null ? null : array.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "dict".equals(n.getNodeName())) {
                dicts.add((Element) n);
            }
        }
        return dicts;
    }

    /** The marker's "modified" value, or null if it has none or it does not parse. */
    private static Instant modified(Element dict) {
        for (Node n = dict.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "key".equals(n.getNodeName()) && "modified".equals(n.getTextContent().trim())) {
                Element value = nextElement(n);
                try {
                    return value == null ? null : Instant.parse(value.getTextContent().trim());
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static Document parse(File file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // plists here carry no DOCTYPE; this only keeps a stray one from being fetched
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(file);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("bad plist " + file + ": " + e.getMessage(), e);
        }
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element nextElement(Node node) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
