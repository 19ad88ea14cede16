package arc.mf.client.script;

/**
 * Told whether a script loaded by JavaScript.loadAndEvaluate was evaluated.
 */
public interface JavaScriptHandler {

    void loadedJavaScript();

    /**
     * The reason may be null when evaluation threw without a message.
     */
    void failedToLoadJavaScript(String reason);
}
