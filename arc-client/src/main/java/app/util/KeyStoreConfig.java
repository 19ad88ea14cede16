/*
 * Turns the first key-store element of an XML configuration into a KeyStoreFile. Without that
 * element it uses the configured certs directory and the built-in password. With the element,
 * type, file and password are each read on their own, and a missing or unreadable setting falls
 * back to a null type, the certs directory or the built-in password.
 */
package app.util;

import java.io.File;

public class KeyStoreConfig
{

    public KeyStoreConfig(XmlConfig xml)
    {
        this.xml = xml;
    }

    public KeyStoreSource buildKeyStore()
    {
        ConfigElement store = xml.elements("key-store").first();
        if (store == null)
            return new KeyStoreFile(getDefaultCertDir(), defaultPassword);
        // Type may be null when the element has no type setting or reading it fails.
        String type = readSetting(store, "type");
        File file = readFile(store);
        CharArraySource password = readPassword(store);
        return new KeyStoreFile(type, file, password);
    }

    private CharArraySource readPassword(ConfigElement store)
    {
        String passwd = readSetting(store, "password");
        if (passwd == null)
            return defaultPassword;
        else
            return new CharArrayPassword(passwd.toCharArray());
    }

    private File readFile(ConfigElement store)
    {
        String filename = readSetting(store, "file");
        if (filename == null)
            return getDefaultCertDir();
        else
            return new File(filename);
    }

    private File getDefaultCertDir()
    {
        return xml.directory("certs");
    }

    /**
     * Returns the child's value or null; any failure is printed and also yields null, so callers
     * treat errors as absent settings.
     */
    private String readSetting(ConfigElement base, String name)
    {
        try
        {
            ConfigElement element = base.element(name);
            if (element == null)
                return null;
            else
                return element.value();
        }
        catch (Throwable t)
        {
            StackPrinter.print(t);
        }
        return null;
    }

    private final XmlConfig xml;
    private static final CharArraySource defaultPassword = new CharArrayProvider(new char[] {
        'p', 'a', 's', 's', 'w', 'o', 'r', 'd'
    });
}
