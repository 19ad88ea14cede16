package arc;

/**
 * Something held until released.
 */
public interface Releasable {
    /**
     * Request.close calls this on each resource it holds, in list order.
     */
    void release();
}
