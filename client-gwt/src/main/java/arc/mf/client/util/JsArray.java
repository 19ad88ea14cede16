/*
 * Each method hands the held array to a static native call that reads its length, reads by index
 * or pushes; the array is stored, not copied, so additions show wherever else it is held.
 */
package arc.mf.client.util;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Wraps a JavaScript array of objects.
 */
public class JsArray {

    private JavaScriptObject _a;

    public JsArray(JavaScriptObject a) {
        _a = a;
    }

    public int length() {
        return length(_a);
    }

    public JavaScriptObject elementAt(int i) {
        return elementAt(_a, i);
    }

    public void add(JavaScriptObject o) {
        add(_a, o);
    }

    private static native int length(JavaScriptObject a) /*-{
        return a.length;
    }-*/;

    /**
     * No bounds check here: an index past the end reads undefined in JavaScript instead of
     * throwing.
     */
    private static native JavaScriptObject elementAt(JavaScriptObject a, int i) /*-{
        return a[i];
    }-*/;

    /**
     * Appends at the end, so with length 3 the added object is then elementAt(3).
     */
    private static native void add(JavaScriptObject a, JavaScriptObject o) /*-{
        a.push(o);
    }-*/;
}
