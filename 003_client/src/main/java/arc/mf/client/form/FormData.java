package arc.mf.client.form;

import arc.mf.client.file.BrowserFile;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Overlay type over the browser's native FormData object; instances come only from create(), since
 * overlay types cannot be constructed with new.
 */
public class FormData extends JavaScriptObject {

    protected FormData() {
    }

    public final static native FormData create() /*-{
                                                 return new FormData();
                                                 }-*/;

    public final native void append(String name, String value) /*-{
                                                               this.append(name, value);
                                                               }-*/;

    /**
     * Appends the wrapped native file held in BrowserFile's _f field, not the Java wrapper itself.
     */
    public final native void append(String name, BrowserFile value) /*-{
                                                                    this.append(name, value.@arc.mf.client.file.BrowserFile::_f);
                                                                    }-*/;

    /**
     * The third argument sets the file name the browser reports for this part.
     */
    public final native void append(String name, BrowserFile value, String fileName) /*-{
                                                                                    this.append(name, value.@arc.mf.client.file.BrowserFile::_f, fileName);
                                                                                    }-*/;

}
