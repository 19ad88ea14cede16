package arc.mf.client.xml;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;

import java.util.ArrayList;
import java.util.List;

/**
 * An XmlElement over a browser DOM: the document and one of its elements.
 */
public class JavaScriptXmlElement implements XmlElement {

    private JavaScriptObject _doc;
    private JavaScriptObject _xml;

    public JavaScriptXmlElement(JavaScriptObject doc, JavaScriptObject xml) {
        _doc = doc;
        _xml = xml;
    }

    /**
     * Parses XML text into a document and returns its root element.
     * 
     * @throws IllegalArgumentException
     *             if the text is not well formed.
     */
    public static JavaScriptXmlElement parse(String text) {
        // A parser error makes parseDocument return null, and documentElement maps that to null,
        // so both failures reach the throw below.
        JavaScriptObject doc = parseDocument(text);
        JavaScriptObject root = documentElement(doc);
        if (root == null) {
            throw new IllegalArgumentException("Reply is not an XML document: " + text);
        }
        return new JavaScriptXmlElement(doc, root);
    }

    public JavaScriptObject document() {
        return _doc;
    }

    public JavaScriptObject xml() {
        return _xml;
    }

    @Override
    public XmlElement element(String xpath) {
        // Path steps are plain child element names. The first match is taken at each step, and
        // there are no predicates or wildcards.
        JavaScriptObject e = find(_xml, xpath);
        return e == null ? null : new JavaScriptXmlElement(_doc, e);
    }

    @Override
    public List<XmlElement> elements(String xpath) {
        List<XmlElement> es = new ArrayList<XmlElement>();
        JavaScriptObject parent = parent(xpath);
        if (parent != null) {
            // Every child matching the last step is returned, not only the first as element()
            // returns.
            JsArray<JavaScriptObject> cs = children(parent, lastStep(xpath));
            for (int i = 0; i < cs.length(); i++) {
                es.add(new JavaScriptXmlElement(_doc, cs.get(i)));
            }
        }
        return es;
    }

    @Override
    public String value(String xpath) {
        String last = lastStep(xpath);
        // Only a last step starting with "@" reads an attribute. For example, "a/b/@id" reads id
        // from a/b. Any other path reads the element's text.
        if (!last.startsWith("@")) {
            JavaScriptObject e = find(_xml, xpath);
            return e == null ? null : text(e);
        }
        JavaScriptObject e = parent(xpath);
        return e == null ? null : attribute(e, last.substring(1));
    }

    /**
     * The element as XML text.
     */
    @Override
    public String toString() {
        return serialize(_xml);
    }

    /**
     * The element the path's last step is taken from, or null if there is none.
     */
    private JavaScriptObject parent(String xpath) {
        int idx = xpath.lastIndexOf('/');
        // A path with no '/' names a child of this element, so this element is the parent.
        return idx == -1 ? _xml : find(_xml, xpath.substring(0, idx));
    }

    private static String lastStep(String xpath) {
        // With no '/', lastIndexOf gives -1 and the whole path is returned.
        return xpath.substring(xpath.lastIndexOf('/') + 1);
    }

    private static JavaScriptObject find(JavaScriptObject e, String xpath) {
        // split keeps a leading empty string, so "/a" looks for a child named "" and finds none.
        for (String step : xpath.split("/")) {
            e = child(e, step);
            if (e == null) {
                return null;
            }
        }
        return e;
    }

    private static native JavaScriptObject parseDocument(String text) /*-{
        var doc = new $wnd.DOMParser().parseFromString(text, "text/xml");
        if (doc.getElementsByTagName("parsererror").length > 0) {
            return null;
        }
        return doc;
    }-*/;

    private static native JavaScriptObject documentElement(JavaScriptObject doc) /*-{
        return doc == null ? null : doc.documentElement;
    }-*/;

    private static JavaScriptObject child(JavaScriptObject e, String name) {
        JsArray<JavaScriptObject> cs = children(e, name);
        return cs.length() == 0 ? null : cs.get(0);
    }

    /**
     * Only element nodes (nodeType 1) whose nodeName matches exactly, including case and prefix,
     * are kept. Text and comment nodes are skipped.
     */
    private static native JsArray<JavaScriptObject> children(JavaScriptObject e, String name) /*-{
        var cs = [];
        for (var c = e.firstChild; c != null; c = c.nextSibling) {
            if (c.nodeType == 1 && c.nodeName == name) {
                cs.push(c);
            }
        }
        return cs;
    }-*/;

    private static native String text(JavaScriptObject e) /*-{
        return e.textContent;
    }-*/;

    /**
     * A missing attribute gives null, which is distinct from an attribute that is present but
     * empty.
     */
    private static native String attribute(JavaScriptObject e, String name) /*-{
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }-*/;

    private static native String serialize(JavaScriptObject e) /*-{
        return new $wnd.XMLSerializer().serializeToString(e);
    }-*/;
}
