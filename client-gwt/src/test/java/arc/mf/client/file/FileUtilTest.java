/*
 * Plain JUnit checks of how FileUtil splits names, extensions and parents at the last separator,
 * and of how localFiles filters a mixed list.
 */
package arc.mf.client.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileUtilTest {

    @Test
    public void namesAndParentsAreSplitAtTheLastSeparator() {
        assertEquals("a.tar", FileUtil.nameWithoutExtension("a.tar.gz"));
        // A null name gives the empty string, while extension on a name with no dot gives null.
        assertEquals("", FileUtil.nameWithoutExtension((String) null));
        assertEquals("gz", FileUtil.extension("a.tar.gz"));
        assertNull(FileUtil.extension("README"));
        assertEquals("x.txt", FileUtil.name("dir/x.txt"));
        assertEquals("/a/b", FileUtil.parentPath("/a/b/c"));
        // A path with no separator has no parent, so null comes back.
        assertNull(FileUtil.parentPath("c"));
        FileUtil.PathAndName pn = FileUtil.pathAndName("a\\b\\c.txt", '\\');
        assertEquals("a\\b", pn.path());
        assertEquals("c.txt", pn.name());
    }

    @Test
    public void localFilesKeepsOnlyLocalFiles() {
        LocalFile f = new LocalFilePath("/tmp/x");
        // Only the LocalFile survives the mixed list, and it is the very same object.
        List<LocalFile> fs = FileUtil.localFiles(Arrays.<Object>asList("x", f, 3));
        assertEquals(1, fs.size());
        assertSame(f, fs.get(0));
    }
}
