package arc.mf.client.util;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;

/**
 * Reports an error that no caller handled: logs it and tells the user.
 */
public class UnhandledException {

    public static void report(String context, Throwable t) {
        GWT.log(context, t);
        // A null t still shows the alert, with only the context.
        Window.alert(context + (t == null ? "" : ":\n" + t.getMessage()));
    }
}
