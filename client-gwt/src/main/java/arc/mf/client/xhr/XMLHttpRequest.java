package arc.mf.client.xhr;

import arc.mf.client.ProgressHandler;

/**
 * GWT's XMLHttpRequest overlay, with the progress events of the transfer.
 */
public class XMLHttpRequest extends com.google.gwt.xhr.client.XMLHttpRequest {

    protected XMLHttpRequest() {
    }

    public static XMLHttpRequest create() {
        // cast() reinterprets the same JavaScript object. No second request is created.
        return com.google.gwt.xhr.client.XMLHttpRequest.create().cast();
    }

    /**
     * Calls ph with the bytes sent and to send, then with the bytes received and to receive.
     */
    public final native void setOnProgress(ProgressHandler ph) /*-{
        var f = function(e) {
            if (e.lengthComputable) {
                @arc.mf.client.xhr.XMLHttpRequest::progress(Larc/mf/client/ProgressHandler;DD)(ph, e.loaded, e.total);
            }
        };
        this.onprogress = f;
        if (this.upload) {
            this.upload.onprogress = f;
        }
    }-*/;

    private static void progress(ProgressHandler ph, double done, double total) {
        // Byte counts arrive as JavaScript numbers and are truncated to long.
        ph.progress((long) done, (long) total);
    }
}
