package arc;

import java.security.cert.X509Certificate;

/**
 * Told of each certificate chain a TLS handshake presents.
 */
public interface TrustManagerCallback {

    /**
     * authtype is passed on as the handshake gives it.
     */
    void storeServerChain(X509Certificate[] certificates, String authtype);

    void acceptClientChain(X509Certificate[] certificates, String authtype);
}
