package app.util;

import arc.ServerSettings;

/**
 * The server settings under the name the app.util classes use.
 */
public class Policy extends ServerSettings {
}
