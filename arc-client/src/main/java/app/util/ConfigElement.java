package app.util;

/**
 * An element of a configuration document (arc.XmlElement implements it).
 */
public interface ConfigElement
{
    /**
     * The first element at the path, or null.
     */
    ConfigElement element(String path);

    /**
     * The value of this element itself; use element(path) first for a nested one.
     */
    String value();
}
