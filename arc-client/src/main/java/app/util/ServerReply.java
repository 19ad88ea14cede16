package app.util;

import arc.xml.XmlDoc;

/**
 * The reply document of a service call, read by path. arc.XmlElement implements it.
 */
public interface ServerReply
{
    String getString(String path);

    /**
     * Unlike getString, this declares XmlDoc.ExInvalidPathSyntax, so callers must handle it.
     */
    long getLong(String path) throws XmlDoc.ExInvalidPathSyntax;

    boolean getBoolean(String path, boolean defaultValue);
}
