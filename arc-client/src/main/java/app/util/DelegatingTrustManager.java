/*
 * Passes X509 certificate checks to the trust manager held by a TrustStoreHolder. Client and
 * server checks are refused with ExEmptyTrustStore while the holder has no certificates.
 */
package app.util;

import arc.network.secure.ExEmptyTrustStore;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class DelegatingTrustManager implements X509TrustManager
{
  private final TrustStoreHolder trustSource;

  public DelegatingTrustManager( TrustStoreHolder trustSource )
  {
    this.trustSource = trustSource;
  }

  @Override
  public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
  {
    if ( !trustSource.hasCertificates() )
    {
      throw new ExEmptyTrustStore();
    }

    // The trust manager is fetched from the holder on each call rather than kept in a field.
    X509TrustManager tm = trustSource.getTrustManager();
    tm.checkClientTrusted( chain, authType );
  }

  @Override
  public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
  {
    if ( !trustSource.hasCertificates() )
    {
      throw new ExEmptyTrustStore();
    }

    X509TrustManager tm = trustSource.getTrustManager();
    tm.checkServerTrusted( chain, authType );
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    // Listing the accepted issuers skips the empty-store check that both trust checks make.
    X509TrustManager tm = trustSource.getTrustManager();
    return tm.getAcceptedIssuers();
  }
}
