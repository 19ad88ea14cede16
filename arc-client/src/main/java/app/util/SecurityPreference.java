package app.util;

/**
 * Which transport security a server address uses: TLS framing, and encryption with it.
 */
public interface SecurityPreference
{
    boolean useTls();

    /**
     * Encryption is meaningful only together with TLS framing.
     */
    boolean useEncryption();
}
