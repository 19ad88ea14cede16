package arc.mf.client.util;

/**
 * A test on a value: a Transformer to Boolean. A Throwable from doEval comes out of eval unchecked.
 */
public abstract class Predicate<T> extends Transformer<T, Boolean> {

    /**
     * doEval returns a primitive, so the boxed result from transform is never null.
     */
    public boolean eval(T value) {
        return transform(value);
    }

    @Override
    protected Boolean doTransform(T value) throws Throwable {
        return doEval(value);
    }

    protected abstract boolean doEval(T value) throws Throwable;
}
