package arc;

import arc.file.matching.FileSystemCompiler;

/**
 * The read side of OutputProgressListener: bytes read from files going into an archive.
 */
public class InputProgressListener extends OutputProgressListener {

    /**
     * Behaves exactly as OutputProgressListener; only the type tells reading from writing.
     */
    public InputProgressListener(FileSystemCompiler compiler) {
        super(compiler);
    }
}
