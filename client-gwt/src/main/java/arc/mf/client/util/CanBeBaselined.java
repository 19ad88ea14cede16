package arc.mf.client.util;

/**
 * An object whose current values can be recorded as its new starting point.
 */
public interface CanBeBaselined {

    /**
     * Update the initial values.
     */
    void updateInitialValues();

}
