package arc;

import java.util.ArrayList;
import java.util.List;

/**
 * What an import sends about one item besides its content: name and namespace overrides,
 * metadata elements, content types and times, and extra service arguments. Term metadata fills
 * it; the asset requests read it.
 */
public class ImportSettings {

    /**
     * Adds arguments of its own to an asset request.
     */
    public interface ExtraArguments {
        public void apply(ServiceArgs args);
    }

    private String name;
    private String namespace;
    private List<XmlElement> metaElements;
    private long size;
    private FileDataSource source;
    private String lctype;
    private String ctype;
    private String castime;
    private String caetime;
    private ExtraArguments extraArguments;

    /**
     * Every field but size starts null. The metadata list starts empty and is never null.
     */
    public ImportSettings() {
        this.metaElements = new ArrayList<XmlElement>();
        // -1: no content known, as for a folder submitted by itself
        this.size = -1;
    }

    protected void copyTo(ImportSettings other) {
        other.name = this.name;
        other.namespace = this.namespace;
        // A new list, so metadata added to a copy does not reach the original. The elements
        // themselves are shared.
        other.metaElements = new ArrayList<XmlElement>(this.metaElements);
        other.size = this.size;
        // The source and the extra arguments are shared between copies, not duplicated.
        other.source = this.source;
        other.lctype = this.lctype;
        other.ctype = this.ctype;
        other.castime = this.castime;
        other.caetime = this.caetime;
        other.extraArguments = this.extraArguments;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean hasMetadata() {
        return !this.metaElements.isEmpty();
    }

    public List<XmlElement> getMetaElements() {
        // This is the live list, not a copy: changing it changes these settings.
        return this.metaElements;
    }

    public void addMetaElement(XmlElement e) {
        this.metaElements.add(e);
    }

    /**
     * The content length, or -1 when there is no content.
     */
    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSource(FileDataSource source) {
        this.source = source;
    }

    /**
     * Computes the checksum of the local content, or null when the content is not a local file.
     */
    public ChecksumCalculator getChecksumCalculator() {
        // Each call builds a new calculator on the source's file.
        return this.source == null ? null : new ChecksumCalculator(this.source.getFile());
    }

    /**
     * The logical content type.
     */
    public String getLctype() {
        return this.lctype;
    }

    public void setLctype(String lctype) {
        this.lctype = lctype;
    }

    /**
     * The MIME type of the content as sent.
     */
    public String getCtype() {
        return this.ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    /**
     * The content's acquisition start time.
     */
    public String getCastime() {
        return this.castime;
    }

    public void setCastime(String castime) {
        this.castime = castime;
    }

    /**
     * The content's acquisition end time.
     */
    public String getCaetime() {
        return this.caetime;
    }

    public void setCaetime(String caetime) {
        this.caetime = caetime;
    }

    public ExtraArguments getExtraArguments() {
        return this.extraArguments;
    }

    public void setExtraArguments(ExtraArguments extraArguments) {
        this.extraArguments = extraArguments;
    }
}
