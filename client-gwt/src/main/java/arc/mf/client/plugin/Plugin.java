/*
 * Keeps a registry of loaded modules in a JavaScript object on the window, shared by the scripts
 * on the page, so separately compiled modules can find and launch one another. initialize() adopts
 * an existing registry, which marks the page as a plugin environment, or otherwise creates an
 * empty one. loaded() adds the current module with a fresh id and a launch function that calls
 * back into its PluginEntryPoint. plugin(name) later wraps registry entries so other code can read
 * their id and name and launch them.
 */
package arc.mf.client.plugin;

import arc.mf.client.util.JsArray;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;

public class Plugin {

    /**
     * Thrown by loaded() when an entry with this module's name is already in the registry.
     */
    public static class ExAlreadyRegistered extends Throwable {

        public ExAlreadyRegistered(String moduleName) {
            super("A plugin module " + moduleName + " has already been registered.");
        }
    }

    private static JavaScriptObject _launchFn = null;
    private static JavaScriptObject _pl = null;
    /**
     * True only when a registry already existed at initialization, meaning another module created
     * it first.
     */
    private static boolean _isPE = false;
    /**
     * Wrapper for this module's own registry entry, set by loaded() and null until then.
     */
    private static Plugin _mpi = null;

    /**
     * The registry entry object, holding the id, the mn name and the launch function.
     */
    private JavaScriptObject _pi;

    private Plugin(JavaScriptObject pi) {
        _pi = pi;
    }

    private static void initialize() {
        // Runs once. Later calls reuse the cached reference, which is kept even after
        // removeAllPlugins clears the window property.
        if (_pl == null) {
            _pl = globalPluginList();
            if (_pl == null) {
                _pl = createGlobalPluginList();
            } else {
                _isPE = true;
            }
        }
    }

    public static void removeAllPlugins() {
        clearGlobalPluginList();
    }

    public static boolean isPluginEnvironment() {
        initialize();
        return _isPE;
    }

    public static boolean isStandaloneApplication() {
        if (isPluginEnvironment()) {
            return false;
        }
        return true;
    }

    public int id() {
        return id(_pi);
    }

    private static native int id(JavaScriptObject pi) /*-{
		return pi.id;
    }-*/;

    public String moduleName() {
        return moduleName(_pi);
    }

    private static native String moduleName(JavaScriptObject pi) /*-{
		return pi.mn;
    }-*/;

    public JavaScriptObject launch(JavaScriptObject ctx) {
        return launch(_pi, ctx);
    }

    private static native JavaScriptObject launch(JavaScriptObject pi, JavaScriptObject ctx) /*-{
		return pi.launch(ctx);
    }-*/;

    public static Plugin plugin() {
        return _mpi;
    }

    /**
     * Wraps each entry in turn and returns the first whose name matches, or null if none matches.
     */
    public static Plugin plugin(String moduleName) {
        initialize();
        JsArray pis = plugins();
        int length = pis.length();
        for (int i = 0; i < length; i++) {
            Plugin pi = new Plugin(pis.elementAt(i));
            if (pi.moduleName().equals(moduleName)) {
                return pi;
            }
        }
        return null;
    }

    /**
     * Returns -1 without registering when no registry existed before, because this module then
     * created it itself; otherwise it returns the new id.
     */
    public static int loaded(PluginEntryPoint pip) throws Throwable {
        if (!isPluginEnvironment()) {
            return -1;
        }
        String moduleName = GWT.getModuleName();
        Plugin pi = Plugin.plugin(moduleName);
        if (pi != null) {
            throw new Plugin.ExAlreadyRegistered(moduleName);
        }
        JsArray pis = Plugin.plugins();
        int id = Plugin.nextModuleId();
        JavaScriptObject pjso = Plugin.createPlugin(moduleName, id, pip);
        pis.add(pjso);
        _mpi = new Plugin(pjso);
        return id;
    }

    private static JsArray plugins() {
        return new JsArray(plugins(_pl));
    }

    private static int nextModuleId() {
        return nextModuleId(_pl);
    }

    private static final native JavaScriptObject globalPluginList()/*-{
																	return $wnd.__plugins;
																	}-*/;

    private static final native JavaScriptObject createGlobalPluginList()/*-{
																			$wnd.__plugins = {};
																			$wnd.__plugins.plugins = [];
																			$wnd.__plugins.idCounter = 0;
																			return $wnd.__plugins;
																			}-*/;

    private static final native void clearGlobalPluginList()/*-{
															$wnd.__plugins = null;
															}-*/;

    private static native JavaScriptObject plugins(JavaScriptObject pl)/*-{
																		return pl.plugins;
																		}-*/;

    /**
     * Returns the counter and then increments it, so a registry made here hands out ids 0, 1, 2 in
     * registration order.
     */
    private static native int nextModuleId(JavaScriptObject pl)/*-{
																return pl.idCounter++;
																}-*/;

    /**
     * The launch closure sends the JavaScript call to the static Java launch below, passing the
     * captured entry point along with the context.
     */
    private static native JavaScriptObject createPlugin(final String moduleName_, final int id_,
            final PluginEntryPoint pip)/*-{
										var pi = {};
										pi.id = id_;
										pi.mn = moduleName_;
										pi.launch = function(ctx) {
										return @arc.mf.client.plugin.Plugin::launch(Larc/mf/client/plugin/PluginEntryPoint;Lcom/google/gwt/core/client/JavaScriptObject;)(
										pip, ctx);
										}
										return pi;
										}-*/;

    private static JavaScriptObject launch(PluginEntryPoint pip, JavaScriptObject ctx) {
        return pip.launch(ctx);
    }

}
