/*
 * Describes one server service, either by name alone or parsed from an XML element. The XML
 * constructor reads the name, description, the four input and output bounds from a data child, the
 * definition element, access, execute and the abort flag.
 */
package arc;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

public class ServiceInfo {

    private String name;
    private String description;
    private int inMin;
    private int inMax;
    private int outMin;
    private int outMax;
    private XmlElement definition;
    private String access;
    private String execute;
    private boolean canAbort;

    public String getName() {
        return this.name;
    }

    public ServiceInfo(String name) {
        this.name = name;
    }

    public ServiceInfo(XmlElement xe) throws XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid {
        this.name = xe.requiredElement("name").value();
        this.description = xe.value("description");
        
        XmlElement data = xe.element("data");
        // A missing data element gives all four bounds 0, the same result as each missing child
        // below.
        if (data == null) {
            this.inMin = 0;
            this.inMax = 0;
            this.outMin = 0;
            this.outMax = 0;
        } else {
            this.inMin = data.intValue("in-min", 0);
            this.inMax = data.intValue("in-max", 0);
            this.outMin = data.intValue("out-min", 0);
            this.outMax = data.intValue("out-max", 0);
        }
        
        this.definition = xe.element("definition");
        this.access = xe.value("access");
        // execute falls back to "local" and can-abort to false when the element lacks them.
        this.execute = xe.stringValue("execute", "local");
        this.canAbort = xe.booleanValue("can-abort", false);
    }
}
