package arc;

/**
 * A path split in two: the part before the separator (null when there is none) and the name
 * after it.
 */
public class PathParts {

    /**
     * May be null, meaning the path had no parent part.
     */
    public final String parent;
    public final String name;

    public PathParts(String parent, String name) {
        this.parent = parent;
        this.name = name;
    }
}
