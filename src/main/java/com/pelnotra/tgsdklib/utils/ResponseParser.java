/*
 * Turns an ad server reply into JSON: readStream reads the raw bytes into UTF-8 text, and parseXml
 * builds a DOM from that text. toJson then converts each element recursively, and children
 * supplies the child elements for both. Errors are never thrown to the caller: any parse failure
 * becomes an object with a single "error" entry.
 */
package com.pelnotra.tgsdklib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ResponseParser {
    /** The whole stream as UTF-8 text. */
    public static String readStream(InputStream in) throws IOException {
        // Reads until end of stream. The stream is not closed here, so the caller still owns it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Decoding only after every chunk is collected keeps a multi-byte character that spans two
        // 4096-byte reads intact.
        return out.toString("UTF-8");
    }

    /**
     * The XML ad reply as JSON: the root's children are the keys; an element whose children are all
     * item elements is an array, one with other children an object, one with text only a string.
     * Text that is not XML gives an "error" entry.
     */
    public static JSONObject parseXml(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            JSONObject result = new JSONObject();
            for (Element child : children(root)) {
                // JSONObject.put replaces an existing key, so with repeated sibling tags the last
                // one wins; for example, <r><a>1</a><a>2</a></r> gives {"a":"2"}.
                result.put(child.getTagName(), toJson(child));
            }
            return result;
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            try {
                error.put("error", "data parse error");
            } catch (Exception ignored) {
            }
            return error;
        }
    }

    /**
     * For example, <l><item>x</item><item><n>1</n></item></l> becomes ["x",{"n":"1"}].
     */
    private static Object toJson(Element element) throws Exception {
        List<Element> children = children(element);
        if (children.isEmpty()) {
            // A leaf always yields a string, so numbers stay text and an empty element gives "".
            return element.getTextContent();
        }
        boolean items = true;
        for (Element child : children) {
            // A single child with a different tag makes the whole element an object, and its
            // repeated item children then collapse to one key.
            items &= "item".equals(child.getTagName());
        }
        if (items) {
            JSONArray array = new JSONArray();
            for (Element child : children) {
                array.put(toJson(child));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        for (Element child : children) {
            object.put(child.getTagName(), toJson(child));
        }
        return object;
    }

    /**
     * Only element nodes are kept, so text mixed in with child elements is dropped.
     */
    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
