package app.util;

/**
 * The type of a parameter entry.
 */
public interface EntryType {
}
