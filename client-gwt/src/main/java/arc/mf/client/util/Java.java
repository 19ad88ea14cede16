package arc.mf.client.util;

public class Java {
    
    /**
     * Native JavaScript that creates an applet element and asks the browser navigator whether Java
     * is enabled.
     */
    public static final native boolean enabled()
    /*-{
        var isEnabled = false;            
         var applet = window.document.createElement("applet");
           if (applet) {
             var doc = applet.ownerDocument;
             isEnabled = (doc.defaultView || doc.parentWindow).navigator.javaEnabled();
           }    
        return isEnabled;
    }-*/;
    
    public static final native String version()
    /*-{
        return $wnd.deployJava.getJREs()[0];
    }-*/;
}
