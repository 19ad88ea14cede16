package app.util;

/**
 * No-op implementation of the connection listener.
 */
public final class NoOpListener
        implements ConnectionListener
{
}
