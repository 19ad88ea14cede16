package arc.mf.client.xml;

import java.util.List;

/**
 * An element of a reply document. Paths are element names separated by '/', optionally ending
 * with an attribute "@name", e.g. "route/error/@type".
 */
public interface XmlElement {

    /**
     * The first element at the path, or null if there is none.
     */
    public XmlElement element(String xpath);

    /**
     * All the elements at the path, in document order.
     */
    public List<XmlElement> elements(String xpath);

    /**
     * The text of the first element, or the value of the attribute, at the path; null if there is
     * none.
     */
    public String value(String xpath);
}
