package app.util;

import arc.DefaultSource;

import java.io.File;

/**
 * A configuration document and the directory it lives in (arc.DefaultSource implements it).
 */
public interface XmlConfig
{
    /**
     * Returns the document's matches for the path as DefaultSource.Matches.
     */
    DefaultSource.Matches elements(String path);

    File directory(String name);
}
