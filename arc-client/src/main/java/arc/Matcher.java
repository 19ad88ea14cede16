package arc;

import java.io.File;

/**
 * The test a term applies to an item's file.
 */
public interface Matcher {

    public boolean matches(File file);
}
