package arc.mf.client.util;

/**
 * Maps a value to another; a null result means "no value". A Throwable from doTransform comes out
 * of transform unchecked.
 */
public abstract class Transformer<I, O> {

    public O transform(I input) {
        try {
            return doTransform(input);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    protected abstract O doTransform(I input) throws Throwable;
}
