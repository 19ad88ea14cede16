package arc.mf.client.transferable;

/**
 * Rebuilds a transferable object from its state.
 */
public interface TransferableObjectFactory {

    /**
     * The registry calls this with states of the type this factory was declared for.
     */
    TransferableObject create(TransferableState s);
}
