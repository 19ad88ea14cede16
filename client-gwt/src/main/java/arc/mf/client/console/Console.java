/*
 * Logs values to the browser console if one exists; the varargs form joins its strings with spaces
 * first.
 */
package arc.mf.client.console;

import arc.mf.client.util.StringUtil;

public class Console {

    public static void log(String... message) {
        Console.log(StringUtil.join(message, " "));
    }

    public static final native void log(Object value) /*-{
		$wnd.console && $wnd.console.log(value);
    }-*/;

    public static final native void log(boolean value) /*-{
		$wnd.console && $wnd.console.log(value);
    }-*/;

}
