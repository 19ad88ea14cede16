package arc.network.secure;

import java.security.cert.CertificateException;

/**
 * The trust store holds no certificates, so no chain can be trusted.
 */
public class ExEmptyTrustStore extends CertificateException {
    /**
     * A CertificateException, so trust checks can throw it directly.
     */
    public ExEmptyTrustStore() {
        super("The trust store is empty: no certificate chain can be trusted.");
    }
}
