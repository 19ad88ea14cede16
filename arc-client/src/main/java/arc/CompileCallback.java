package arc;

import java.io.File;

/**
 * A cursor over the items a compile visits. An item read with getFile counts as taken: the next
 * hasNext moves past it. skip passes over the current item without taking it.
 */
public interface CompileCallback {

    /**
     * After getFile, this is the call that moves past the taken item.
     */
    public boolean hasNext();

    public File getFile();

    public void skip();

    /**
     * Takes the next item, or returns null when there is none.
     */
    public File next();
}
