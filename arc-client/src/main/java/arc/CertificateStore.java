/*
 * Keeps the server certificate chain handed to this TrustManagerCallback. storeServerChain copies
 * the array into a new one, clear drops it, and client chains are ignored; both chain-changing
 * methods lock the store.
 */
package arc;

import java.security.cert.X509Certificate;

public class CertificateStore implements TrustManagerCallback {

    private X509Certificate[] chain;

    CertificateStore() {
    }

    synchronized public void clear() {
        this.chain = null;
    }

    @Override
    synchronized public void storeServerChain(
            X509Certificate[] certificates, 
            String authtype) {
        this.chain = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            this.chain[i] = certificates[i];
        }
    }

    @Override
    public void acceptClientChain(X509Certificate[] certificates,
            String authtype) {
    }
}
