/*
 * Settings base class exposing a shared DefaultSettings instance as DEFAULT.
 */
package arc;

public class BaseSettings extends ServerSettings {
    BaseSettings() {
        // nop
    }

    public static final ServerSettings DEFAULT = new DefaultSettings();
}
