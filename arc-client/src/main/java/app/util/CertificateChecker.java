/*
 * Lets a trust manager written against check-named methods serve as a TrustManagerCallback: both
 * callback methods default to forwarding the chain and auth type to checkServerTrusted or
 * checkClientTrusted.
 */
package app.util;

import arc.TrustManagerCallback;

import java.security.cert.X509Certificate;

/**
 * TrustManagerCallback under the names this package's trust manager implements.
 */
public interface CertificateChecker extends TrustManagerCallback
{
    void checkServerTrusted(X509Certificate certs[], String authType);

    void checkClientTrusted(X509Certificate certs[], String authType);

    @Override
    default void storeServerChain(X509Certificate[] certificates, String authtype)
    {
        checkServerTrusted(certificates, authtype);
    }

    @Override
    default void acceptClientChain(X509Certificate[] certificates, String authtype)
    {
        checkClientTrusted(certificates, authtype);
    }
}
