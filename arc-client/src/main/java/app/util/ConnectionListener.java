package app.util;

/**
 * Marks a listener of connections; ServerConnection's public constructor takes one.
 */
public interface ConnectionListener
{
}
