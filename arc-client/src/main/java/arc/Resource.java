package arc;

import java.io.IOException;

/**
 * A named resource: where it sits (parent path), its name and extension, its length, and the
 * class that describes its content.
 */
public abstract class Resource {

    private final String parentPath;
    private final String name;
    private final String extension;
    /**
     * Not final: it is null until setClassName is called and may change afterwards.
     */
    private String className;

    /**
     * Declares IOException, so every subclass constructor must declare or handle it as well.
     */
    protected Resource(String parentPath, String name, String extension) throws IOException {
        this.parentPath = parentPath;
        this.name = name;
        this.extension = extension;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public abstract long getLength();
}
