/*
 * Static helpers for form uploads: a check that each local file is backed by a browser file
 * object, and a factory for hidden iframes numbered from a shared counter.
 */
package arc.mf.client.form;

import arc.mf.client.file.LocalFile;

import java.util.List;

public class FormRequest {

    private static int _fid = 0;

    public static boolean inputsAreCorrectType(List<LocalFile> inputs) {
        // A null list counts as valid.
        if (inputs == null) {
            return true;
        }
        for (int i = 0; i < inputs.size(); i++) {
            if (!inputs.get(i).isBrowserObject()) {
                return false;
            }
        }
        return true;
    }

    public static HiddenIFrame createHiddenFrame() {
        return HiddenIFrame.create(_fid++);
    }

}
