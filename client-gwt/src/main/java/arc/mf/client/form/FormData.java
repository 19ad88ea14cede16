/*
 * Wraps the browser's native FormData object as a GWT overlay type, so Java code can build
 * multipart form bodies: create() makes an empty instance, and the append overloads add string
 * fields or browser file objects under a field name.
 */
package arc.mf.client.form;

import arc.mf.client.file.BrowserFile;

import com.google.gwt.core.client.JavaScriptObject;

public class FormData extends JavaScriptObject {

    /**
     * Overlay types can only be made from native code, so this constructor stays protected and
     * empty; use create() instead.
     */
    protected FormData() {
    }

    public final static native FormData create() /*-{
                                                 return new FormData();
                                                 }-*/;

    public final native void append(String name, String value) /*-{
                                                               this.append(name, value);
                                                               }-*/;

    /**
     * Appends the native file, which the BrowserFile overlay is.
     */
    public final native void append(String name, BrowserFile value) /*-{
                                                                    this.append(name, value);
                                                                    }-*/;

    /**
     * The third argument sets the file name sent for this part, in place of the file's own name.
     */
    public final native void append(String name, BrowserFile value, String fileName) /*-{
                                                                                    this.append(name, value, fileName);
                                                                                    }-*/;

}
