/*
 * Callback interface that reports whether finder settings have changed.
 */
package arc.mf.client.util;

public interface FinderSettingsChangeListener {

    public void settingsChanged(boolean hasChanged);

}
