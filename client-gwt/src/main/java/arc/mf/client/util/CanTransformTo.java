package arc.mf.client.util;

/**
 * An object that can give itself as another type.
 */
public interface CanTransformTo<T> {

    /**
     * The class parameter ties the requested type to T.
     */
    T transformTo(Class<T> cl);
}
