/*
 * Builds the key-store settings from a configuration source, reading the optional "key-store"
 * element and its "type", "file" and "password" children. Any value that is missing, or whose
 * lookup throws, falls back to a default: a "certs" file taken from the configuration and a fixed
 * default password. The private helpers each read one child through getConfigString and choose
 * their own fallback.
 */
package arc;

import java.io.File;

public class ConfigLoader {

	/**
	 * Shared by every loader; used both when the whole key-store element is absent and when only
	 * its password child is missing.
	 */
	private static final CharSupplier defaultPassword = new ConstantCharSupplier(
			"password".toCharArray());

	private final DefaultSource config;

	public ConfigLoader(DefaultSource configuration) {
		this.config = configuration;
	}

	/**
	 * The configuration this loader reads.
	 */
	public DefaultSource load() {
		return config;
	}

	public KeyStoreConfig getKeyStore() {
		XmlElement keyStore = config.lookup("key-store").element();
		if (keyStore == null) {
			// With no key-store element the two-argument constructor is used, so no type is passed
			// at all.
			return new FileKeyStoreConfig(getDefaultKeyStoreFile(),
					defaultPassword);
		} else {
			// Type has no fallback here, so a missing "type" child passes null into the config.
			String type = getConfigString(keyStore, "type");
			File file = getKeyStoreFile(keyStore);
			CharSupplier password = getPassword(keyStore);
			return new FileKeyStoreConfig(type, file, password);
		}
	}

	private CharSupplier getPassword(XmlElement keyStore) {
		String passwordStr = getConfigString(keyStore, "password");
		if (passwordStr == null) {
			return defaultPassword;
		} else {
			return new CharArraySupplier(passwordStr.toCharArray());
		}
	}

	private File getKeyStoreFile(XmlElement keyStore) {
		String filePath = getConfigString(keyStore, "file");
		if (filePath == null) {
			return getDefaultKeyStoreFile();
		} else {
			return new File(filePath);
		}
	}

	private File getDefaultKeyStoreFile() {
		return config.file("certs");
	}

	/**
	 * Returns null for an absent child, and also when reading it throws anything; the error is
	 * logged rather than propagated, so callers treat a broken entry exactly like a missing one.
	 */
	private String getConfigString(XmlElement parent, String path) {
		try {
			XmlElement e = parent.child(path);
			if (e == null) {
				return null;
			}
			return e.value();
		} catch (Throwable e) {
			Log.error(e);
			return null;
		}
	}
}
