/*
 * Walks an XML string with a pull parser and turns each matching element into a WebServer,
 * gathering them in one WebServerCollection. A map of child-tag text exists only between a
 * matching start tag and its end tag. At the end tag the map is handed to the item class's Map
 * constructor through reflection. Any parser or reflection error abandons the whole parse.
 */
package epic.mychart.android.library.utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.customobjects.WebServerCollection;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Reads lists out of XML documents.
 */
public final class XmlUtil {
    private XmlUtil() {
    }

    /**
     * Reads every element named tag (any depth, case ignored) into one item, built from the
     * element's child elements by tag name. Returns null for null or malformed XML.
     */
    public static WebServerCollection parseCollection(String xml, String tag, Class<WebServer> itemClass) {
        if (xml == null) {
            return null;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            WebServerCollection collection = new WebServerCollection();
            // values is non-null only inside a matching element, and child holds the name of the
            // latest child tag opened there.
            Map<String, String> values = null;
            String child = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Matching ignores case, so <Server> and <server> both start an item when tag
                    // is "server".
                    if (parser.getName().equalsIgnoreCase(tag)) {
                        values = new HashMap<>();
                    } else if (values != null) {
                        child = parser.getName();
                    }
                } else if (event == XmlPullParser.TEXT && values != null && child != null) {
                    // put replaces, so a child name that repeats within one item keeps the last
                    // text seen.
                    values.put(child, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase(tag) && values != null) {
                        // The item class needs a public constructor that takes a Map. Without one
                        // this throws, and the catch below turns the whole result into null,
                        // dropping items already built.
                        collection.getServers().add(itemClass.getConstructor(Map.class).newInstance(values));
                        values = null;
                    }
                    // Every end tag clears child, so whitespace between a closed child and the
                    // next sibling is not stored under the closed child.
                    child = null;
                }
            }
            return collection;
        } catch (Exception e) {
            return null;
        }
    }
}
