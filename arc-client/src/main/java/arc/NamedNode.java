package arc;

/**
 * This stores a quick reference to a named node.
 *
 */
public class NamedNode {

    /**
     * The count of the number of elements at this level.
     */
    public int count;

    /**
     * The index for this node at this level.
     */
    public int index;

    /**
     * The actual depth of this node.
     */
    public int depth;

    /**
     * The name of the element.
     */
    public String name;

    /**
     * The parent of this node.
     */
    public NamedNode parent;

    /**
     * Just the name, without depth or index.
     */
    @Override
    public String toString() {
        return name;
    }
}
