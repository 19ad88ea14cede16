/*
 * Holds a query's entries, its reply and its XML document.
 */
package arc;

import java.util.Collection;

public class QueryResult {

    public Collection entries;
    public Reply content;
    public XmlElement doc;

    protected QueryResult() {
    }
}
