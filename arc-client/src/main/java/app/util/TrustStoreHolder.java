package app.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the current trust store and the trust manager built over it (a null store: the JVM's
 * default trust store); the store can be replaced.
 */
public class TrustStoreHolder
{
    /**
     * Construction fails when no X509 trust manager can be built, so manager is never null
     * afterwards.
     */
    public TrustStoreHolder(KeyStore store) throws GeneralSecurityException
    {
        setTrustStore(store);
    }

    public synchronized void setTrustStore(KeyStore store) throws GeneralSecurityException
    {
        // Only the first X509 trust manager is kept; if there is none, the previous manager stays
        // and an exception is thrown.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager tm : factory.getTrustManagers())
        {
            if (tm instanceof X509TrustManager)
            {
                this.manager = (X509TrustManager) tm;
                return;
            }
        }
        throw new KeyStoreException("No X509 trust manager for the trust store");
    }

    public synchronized boolean hasCertificates()
    {
        // An empty issuer list gives false, so a store with no trusted certificates reports none.
        return manager.getAcceptedIssuers().length > 0;
    }

    public synchronized X509TrustManager getTrustManager()
    {
        return manager;
    }

    private X509TrustManager manager;
}
