package arc;

import java.util.Date;

/**
 * The import settings of one item as the compiler builds them: a copy per file carries the
 * file's size, modification time and source; the term sets the namespace and MIME type.
 */
public class FileInfo extends ImportSettings implements app.util.FileMetadata {

    private long id;
    private Date lastModified;
    private Action action;

    public FileInfo() {
        // -1: the item is not yet an asset, so the compiler counts it once it is imported
        this.id = -1;
    }

    /**
     * copyTo copies the import settings, with a new metadata list. The id, modification date and
     * action are set here because copyTo does not know them.
     */
    public FileInfo copy() {
        FileInfo fi = new FileInfo();
        copyTo(fi);
        fi.id = this.id;
        fi.lastModified = this.lastModified;
        fi.action = this.action;
        return fi;
    }

    /**
     * The size under the name the app classes use.
     */
    public long getLength() {
        return getSize();
    }

    public long getId() {
        return this.id;
    }

    public String getMimeType() {
        return getCtype();
    }

    public void setMimeType(String mimeType) {
        setCtype(mimeType);
    }

    public String getLogicalType() {
        return getLctype();
    }

    /**
     * The encapsulation type is the ctype, the same value getMimeType returns.
     */
    public String getEncapsulationType() {
        return getCtype();
    }

    public Date getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Action getAction() {
        return this.action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
