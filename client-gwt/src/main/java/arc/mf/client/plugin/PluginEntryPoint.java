package arc.mf.client.plugin;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * The Java side of a registered plugin: other modules launch it through the registry with a
 * context object.
 */
public interface PluginEntryPoint {

    /**
     * Takes the caller's context object and gives a JavaScript object back.
     */
    JavaScriptObject launch(JavaScriptObject ctx);
}
