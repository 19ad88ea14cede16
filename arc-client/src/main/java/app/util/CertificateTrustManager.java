/*
 * Keeps a copy of the certificate chain passed to each server trust check, replacing the previous
 * one; reset clears it, and client trust checks do nothing.
 */
package app.util;

import java.security.cert.X509Certificate;

public class CertificateTrustManager
        implements CertificateChecker
{

    CertificateTrustManager()
    {
    }

    public synchronized void reset()
    {
        certificates = null;
    }

    @Override
    public synchronized void checkServerTrusted(X509Certificate certs[], String authType)
    {
        // Copies the array element by element into a fresh array, so later changes to the caller's
        // array are not seen here.
        certificates = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            certificates[i] = certs[i];

    }

    @Override
    public void checkClientTrusted(X509Certificate certs[], String authType)
    {
    }

    private X509Certificate certificates[];
}
