package arc.mf.client.transferable;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * The state of a transferable object as a plain JavaScript object, {type, values}, so that it can
 * pass between separately compiled modules.
 */
public class TransferableState {

    /**
     * Kept as a plain object so it can pass between separately compiled modules.
     */
    private JavaScriptObject _jso;

    public TransferableState(String type) {
        _jso = create(type);
    }

    /**
     * The given object is wrapped as is, without copying or checking.
     */
    public TransferableState(JavaScriptObject jso) {
        _jso = jso;
    }

    public JavaScriptObject jso() {
        return _jso;
    }

    public String type() {
        return type(_jso);
    }

    /**
     * Writing past the end leaves holes in the values array.
     */
    public void set(int index, JavaScriptObject value) {
        set(_jso, index, value);
    }

    public void set(int index, String value) {
        set(_jso, index, value);
    }

    public JavaScriptObject javaScriptObjectValue(int index) {
        return value(_jso, index);
    }

    /**
     * Rebuilds the object through the factory this module declared for the type; null when there
     * is none.
     */
    public Object object() {
        // Uses this module's registry, so a type declared only in another module gives null.
        return TransferableObjectRegistry.create(this);
    }

    private static native JavaScriptObject create(String type) /*-{
        return {type: type, values: []};
    }-*/;

    private static native String type(JavaScriptObject jso) /*-{
        return jso.type;
    }-*/;

    private static native void set(JavaScriptObject jso, int index, Object value) /*-{
        jso.values[index] = value;
    }-*/;

    private static native JavaScriptObject value(JavaScriptObject jso, int index) /*-{
        return jso.values[index];
    }-*/;
}
