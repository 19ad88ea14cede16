package arc.mf.client.file;

import com.google.gwt.core.client.JavaScriptObject;

public class BrowserFileList extends JavaScriptObject {

	protected BrowserFileList() {
		// empty constructor
	}

	/**
	 * A list with no 'files' property, or an empty one, is measured directly.
	 */
	public final native int length() /*-{
		// Accept either the list itself or an object holding it in 'files'
		var f = (this.files) ? this.files : this;
		return f.length;
	}-*/;

	public final native BrowserFile file(int index) /*-{
		// Accept either the list itself or an object holding it in 'files'
		var f = (this.files) ? this.files : this;
		return f[index];
	}-*/;

}
