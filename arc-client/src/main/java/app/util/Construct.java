/*
 * Gives FileTerm's members app names: each accessor forwards to a single base method, so
 * isDirectory reports isArchive and addProgress records bytes and count through setResult.
 */
package app.util;

import arc.FileTerm;
import arc.Matcher;

/**
 * A term under the names the app classes use.
 */
public class Construct extends FileTerm {

    public Construct(String name) {
        super(name);
    }

    public Construct(String name, Matcher matcher) {
        super(name, matcher);
    }

    public ConstructRef getConstructRef() {
        return getServiceDefinition();
    }

    public boolean isDirectory() {
        return isArchive();
    }

    public boolean isTracked() {
        return hasResult();
    }

    public void addProgress(long bytes, long count) {
        setResult(bytes, count);
    }
}
