/*
 * Downloads a script with an asynchronous GET and evaluates it in the host window's global scope,
 * reporting success or failure to an optional handler. The ready-state callback waits for DONE,
 * chooses the outcome from the HTTP status, and then detaches itself.
 */
package arc.mf.client.script;

import arc.mf.client.xhr.XMLHttpRequest;

import com.google.gwt.xhr.client.ReadyStateChangeHandler;

public class JavaScript {

	public static void loadAndEvaluate(String url) {
		loadAndEvaluate(url, null);
	}

	public static void loadAndEvaluate(String url, final JavaScriptHandler jsh) {
		// See if file is available and evaluate

		final XMLHttpRequest xhr = XMLHttpRequest.create();
		xhr.open("GET", url);
		xhr.setOnReadyStateChange(new ReadyStateChangeHandler() {
			public void onReadyStateChange(final com.google.gwt.xhr.client.XMLHttpRequest gxhr) {
				final XMLHttpRequest xhr = (XMLHttpRequest) gxhr;
				if (xhr.getReadyState() == XMLHttpRequest.DONE) {
					if (xhr.getStatus() == 500) {
						if (jsh != null) {
							jsh.failedToLoadJavaScript("Internal Service Error: " + xhr.getStatusText());
						}
					} else if (xhr.getStatus() == 200 || xhr.getStatus() == 0) { // Status 0 is also treated as success
						// Evaluate the script
						final String script = xhr.getResponseText();
						try {
							evaluate(script);
							if (jsh != null) {
								jsh.loadedJavaScript();
							}
						} catch (Throwable t) {
							// Errors thrown while evaluating are reported by their message; with
							// no handler they are swallowed.
							if (jsh != null) {
								jsh.failedToLoadJavaScript(t.getMessage());
							}
						}
					} else {
						if (jsh != null) {
							jsh.failedToLoadJavaScript("Communication error: (code=" + xhr.getStatus() + ") "
									+ xhr.getStatusText());
						}
					}
					// Detached only after DONE, so the callback keeps receiving the earlier state
					// changes.
					xhr.clearOnReadyStateChange();
				}
			}
		});
		xhr.send();
	}

	public static native void evaluate(final String script) /*-{
		$wnd.eval(script);
	}-*/;

}
