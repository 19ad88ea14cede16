/*
 * Final settings subclass adding nothing; BaseSettings.DEFAULT holds one instance.
 */
package arc;

final class DefaultSettings extends BaseSettings {
    DefaultSettings() {
        // nop
    }
}
