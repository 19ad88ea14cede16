package arc;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * A term that takes the items its matcher accepts, or every item when it has no matcher.
 * Its value starts true, so the items it matches are compiled.
 */
public class FileTerm extends Term {

    public FileTerm(String name) {
        super(name);
        setValue(Boolean.TRUE);
    }

    public FileTerm(String name, Matcher matcher) {
        this(name);
        setMatcher(matcher);
    }

    @Override
    public boolean matches(FileSystemCompiler tree, CompileCallback callback) {
        File file = callback.getFile();
        // A callback without a file never matches, even when the term has no matcher.
        if (file == null) {
            return false;
        }
        return getMatcher() == null || getMatcher().matches(file);
    }
}
