package arc.mf.client.transferable;

/**
 * An object that can be passed to another module as a TransferableState, and rebuilt there by the
 * factory declared for its type.
 */
public interface TransferableObject {

    String transferableObjectType();

    /**
     * The state must carry the type its factory was declared under, or rebuilding gives null.
     */
    TransferableState transferableState();
}
