package arc.mf.client.file;

import com.google.gwt.core.client.JavaScriptObject;

public class BrowserFile extends JavaScriptObject {

	protected BrowserFile() {
		// empty constructor
	}

	public final native String name() /*-{
		return this.name;
	}-*/;
	
	/**
	 * Returns null when the wrapped object has no name, so callers must handle a missing URL.
	 */
	public final native String url() /*-{
		return (this.name) ? "file:///" + this.name : null;
	}-*/;

	public final native String length() /*-{
		return "" + this.size;
	}-*/;

	/**
	 * The JavaScript number is handed back as a String, which callers parse with Long.parseLong.
	 */
	public final native String lastModifiedTime() /*-{
		return "" + this.lastModifiedDate.getTime();
	}-*/;

	public final native String type() /*-{
		return this.type;
	}-*/;
	
}
