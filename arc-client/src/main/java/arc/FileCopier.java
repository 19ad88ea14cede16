package arc;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This class defines a file copier to copy files from one subtree to another.
 */
public class FileCopier {

    /** The prefix to use during copy operations. */
    public String prefix;

    /**
     * Returns the prefix to use during copy operations.
     */
    public String getPrefix() {

        return this.prefix;
    }

    /**
     * Checks if this copier supports files copy operations or not.
     */
    public boolean supportsCopy() {

        // Always true, so isEnabled depends only on whether a copier is present.
        return true;
    }

    /**
     * This method is responsible for copying all of the supplied files
     * from the root to the destination prefix.
     */
    public void copyFiles(File root, List files) throws IOException {
        // Shortcut the NULL case.
        if (files == null) {
            return;
        }
        // Copy each file from the root to the given directory. 
        String rootString = root.getAbsolutePath();
    	for (Object o : files) {
    		File file = (File)o;
    		String filePath = file.getAbsolutePath();
    		String target = getPrefix();
            // Plain string prefix test, so a sibling directory whose name starts with the root's
            // name also counts as under the root.
            if ((filePath.startsWith(rootString))) {
                // The prefix is joined directly to the relative path, so it needs any trailing
                // separator itself.
                target = target + filePath.substring(rootString.length());
                File destination = new File(target);
                FileUtil.ensureParentDirectory(destination);
                FileUtil.copy(file, destination);
            } else {
                // Files outside the root are flattened to their bare name, so files with the same
                // name overwrite each other.
                target = target + file.getName();
                File destination = new File(target);
                FileUtil.ensureParentDirectory(destination);
                FileUtil.copy(file, destination);
            }
        }
    }
}
