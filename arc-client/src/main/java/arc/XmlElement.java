/*
 * Holds a small mutable XML tree in memory. parse builds it from DOM nodes, the path methods read
 * values out of it, and the editing methods change children while keeping each child's parent link
 * in step. Paths resolve through elements, which expands one name step at a time across every
 * match, and the typed getters all go through value(path). toXml writes the tree back as text,
 * escaping attribute values and text; no method is synchronized.
 */
package arc;

import app.util.ConfigElement;
import app.util.ServerReply;
import arc.xml.XmlDoc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML element: name, attributes, text value and child elements. Paths are element names
 * separated by '/', and may end in '@attribute'.
 */
public class XmlElement implements ServerReply, ConfigElement {

    private String name;
    /**
     * Each entry is a {name, value} pair. A list keeps insertion order, which toXml reproduces,
     * and setAttribute keeps the names unique.
     */
    private final List<String[]> attributes = new ArrayList<String[]>();
    private String value;
    /**
     * Stays null until the first addChild; write tests for null to choose the self-closing form,
     * so null and an empty list print differently.
     */
    private List<XmlElement> children;
    /**
     * Set by addChild and replaceWith and cleared by removeChild; replaceWith needs it to find
     * this element's slot.
     */
    private XmlElement parent;

    public XmlElement(String name) {
        this.name = name;
    }

    /**
     * Parses an XML document and returns its root element.
     */
    public static XmlElement parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded, and the parser rejects any document with a
            // DOCTYPE, so no entity can be declared or pulled in while parsing.
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return fromDom(factory.newDocumentBuilder().parse(in).getDocumentElement());
        } catch (IOException e) {
            // I/O failures pass through as they are; only parser and configuration failures get
            // the "Invalid XML" wrapper, with the cause kept.
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid XML: " + e.getMessage(), e);
        }
    }

    public static XmlElement parse(String xml) throws IOException {
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Copies one DOM element recursively. Attributes are taken in the DOM map's order and child
     * elements in document order, text and CDATA are joined into one value, and comments and
     * processing instructions are dropped.
     */
    private static XmlElement fromDom(Element e) {
        XmlElement xe = new XmlElement(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            xe.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = null;
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                xe.addChild(fromDom((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(n.getNodeValue());
            }
        }
        // With no child elements the text is kept even if it is only whitespace; with children it
        // is kept only if it has other characters. So indentation between children is dropped,
        // while <a> </a> keeps the value " ".
        if (text != null && (xe.children == null || text.toString().trim().length() > 0)) {
            xe.value = text.toString();
        }
        return xe;
    }

    public String getName() {
        return name;
    }

    public String value() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String attribute(String name) {
        for (String[] a : attributes) {
            // Returns the first matching pair; setAttribute keeps names unique, so there is at
            // most one.
            if (a[0].equals(name)) {
                return a[1];
            }
        }
        return null;
    }

    public void setAttribute(String name, String value) {
        for (String[] a : attributes) {
            if (a[0].equals(name)) {
                // An existing attribute is updated in place and so keeps its position in the
                // output.
                a[1] = value;
                return;
            }
        }
        attributes.add(new String[] { name, value });
    }

    /**
     * The first element at the path, or null.
     */
    public XmlElement element(String path) {
        List<XmlElement> found = elements(path);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every element at the path, in document order.
     */
    public List<XmlElement> elements(String path) {
        List<XmlElement> current = new ArrayList<XmlElement>();
        current.add(this);
        // Each step replaces the current set with the matching children of every element in it.
        // For example "a/b" on <r><a><b/></a><a><b/></a></r> yields both b elements, in document
        // order.
        for (String step : path.split("/")) {
            // Empty and "." steps are skipped, so "", "." and "/" return this element itself and
            // "a//b" means "a/b".
            if (step.isEmpty() || step.equals(".")) {
                continue;
            }
            List<XmlElement> next = new ArrayList<XmlElement>();
            for (XmlElement e : current) {
                next.addAll(e.getChildrenNamed(step));
            }
            current = next;
        }
        return current;
    }

    public XmlElement child(String path) {
        return element(path);
    }

    /**
     * The first element at the path; throws if there is none.
     */
    public XmlElement requiredElement(String path) throws XmlDoc.ExInvalidPathSyntax {
        XmlElement e = element(path);
        if (e == null) {
            throw new XmlDoc.ExInvalidPathSyntax("Missing element '" + path + "' in '" + name + "'");
        }
        return e;
    }

    /**
     * The value at the path (an element's text or, after '@', an attribute), or null.
     */
    public String value(String path) {
        // The last '@' splits off the attribute. "a/b@id" reads attribute id of the first a/b
        // element, and "@id" reads this element's own.
        int at = path.lastIndexOf('@');
        if (at < 0) {
            XmlElement e = element(path);
            // An element that exists but has no text gives null, the same as a missing element.
            return e == null ? null : e.value;
        }
        XmlElement e = at == 0 ? this : element(path.substring(0, at));
        return e == null ? null : e.attribute(path.substring(at + 1));
    }

    public String stringValue(String path, String defaultValue) {
        String v = value(path);
        return v == null ? defaultValue : v;
    }

    @Override
    public String getString(String path) {
        return value(path);
    }

    @Override
    public long getLong(String path) throws XmlDoc.ExInvalidPathSyntax {
        // required trims the text first; text that is not a whole number throws
        // NumberFormatException, not ExInvalidPathSyntax.
        return Long.parseLong(required(path));
    }

    public long longValue(String path) throws XmlDoc.ExInvalidPathSyntax {
        return getLong(path);
    }

    public int intValue(String path, int defaultValue) {
        String v = value(path);
        // Only a missing value falls back to the default; text that is present but not numeric
        // throws NumberFormatException.
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    @Override
    public boolean getBoolean(String path, boolean defaultValue) {
        String v = value(path);
        // Any text other than "true", in any letter case, gives false rather than the default.
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public boolean booleanValue(String path, boolean defaultValue) {
        return getBoolean(path, defaultValue);
    }

    private String required(String path) throws XmlDoc.ExInvalidPathSyntax {
        String v = value(path);
        if (v == null) {
            throw new XmlDoc.ExInvalidPathSyntax("No value at '" + path + "' in '" + name + "'");
        }
        return v.trim();
    }

    public XmlElement getChild(String name) {
        return element(name);
    }

    public List<XmlElement> getChildren() {
        // Returns the live list, or null when no child was ever added; changes made through it
        // bypass the parent links.
        return children;
    }

    public List<XmlElement> getChildrenNamed(String name) {
        // Always returns a new list, empty when there are no children, so elements can step past
        // leaves without null checks.
        List<XmlElement> named = new ArrayList<XmlElement>();
        if (children != null) {
            for (XmlElement c : children) {
                if (c.name.equals(name)) {
                    named.add(c);
                }
            }
        }
        return named;
    }

    public void addChild(XmlElement child) {
        if (children == null) {
            children = new ArrayList<XmlElement>();
        }
        children.add(child);
        child.parent = this;
    }

    public void addChildren(Collection<XmlElement> elements) {
        if (elements != null) {
            for (XmlElement e : elements) {
                addChild(e);
            }
        }
    }

    public void removeChild(XmlElement child) {
        // remove matches by equals, which XmlElement does not override, so only this exact
        // instance goes, and the parent link is cleared only if it was found.
        if (children != null && children.remove(child)) {
            child.parent = null;
        }
    }

    /**
     * Puts the other element in this one's place in its parent.
     */
    public void replaceWith(XmlElement other) {
        if (parent == null) {
            return;
        }
        // The slot is found by identity, since equals is not overridden. other takes this
        // element's index, so sibling order is kept, and this element ends up detached.
        int idx = parent.children.indexOf(this);
        parent.children.set(idx, other);
        other.parent = parent;
        parent = null;
    }

    /**
     * How a metadata field merges into existing metadata, from its "merge" attribute: 0 adds it when
     * absent, 1 replaces the field, 2 adds it as a further document, 3 replaces every field of its name.
     */
    public int mergeType() {
        String merge = attribute("merge");
        // A missing attribute means 0. Text that is not a number throws NumberFormatException, and
        // numbers outside 0 to 3 are returned as they are.
        return merge == null ? 0 : Integer.parseInt(merge);
    }

    /**
     * Removes, depth first, the child elements that hold no value, attribute or child.
     */
    public void compact() {
        if (children == null) {
            return;
        }
        // Iterates over a copy because removeChild changes the list. Each child is compacted
        // first, so a child whose only children were empty becomes empty itself and is removed
        // too.
        for (XmlElement child : new ArrayList<XmlElement>(children)) {
            child.compact();
            // compact leaves an emptied children list in place rather than null, so an empty list
            // also counts as having no children.
            if (child.value == null && child.attributes.isEmpty()
                    && (child.children == null || child.children.isEmpty())) {
                removeChild(child);
            }
        }
    }

    /**
     * A deep copy, without a parent.
     */
    public XmlElement copy() {
        XmlElement c = new XmlElement(name);
        for (String[] a : attributes) {
            c.setAttribute(a[0], a[1]);
        }
        // The value string is shared rather than copied, which is enough because strings cannot
        // change.
        c.value = value;
        if (children != null) {
            for (XmlElement child : children) {
                c.addChild(child.copy());
            }
        }
        return c;
    }

    public String toXml(boolean indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, indent, 0);
        return sb.toString();
    }

    @Override
    public String toString() {
        return toXml(false);
    }

    private void write(StringBuilder sb, boolean indent, int depth) {
        if (indent) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
        }
        sb.append('<').append(name);
        for (String[] a : attributes) {
            sb.append(' ').append(a[0]).append("=\"").append(escape(a[1])).append('"');
        }
        // The self-closing form is used only when children is null. An element whose children list
        // exists but is empty, as compact can leave it, is written with an open and a close tag.
        if (value == null && children == null) {
            sb.append("/>");
        } else {
            sb.append('>');
            if (value != null) {
                sb.append(escape(value));
            }
            if (children != null) {
                for (XmlElement c : children) {
                    // With indent, each child starts on its own line two spaces deeper and the
                    // closing tag returns to this depth; text is written before the first child
                    // with no line break.
                    if (indent) {
                        sb.append('\n');
                    }
                    c.write(sb, indent, depth + 1);
                }
                if (indent) {
                    sb.append('\n');
                    for (int i = 0; i < depth; i++) {
                        sb.append("  ");
                    }
                }
            }
            sb.append("</").append(name).append('>');
        }
        // Only the root gets a trailing newline, so the nested calls add no blank lines.
        if (indent && depth == 0) {
            sb.append('\n');
        }
    }

    /**
     * Escapes the five XML special characters.
     */
    public static String escape(String s) {
        // For example "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;"; every other character,
        // control characters included, is copied as it is.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
