/*
 * Checks DelegatingTrustManager, which gets its store from a TrustStoreHolder, and the key-store
 * settings read from configuration. While the held store is empty, both trust checks throw
 * ExEmptyTrustStore. Replacing the holder's store changes what the existing manager accepts, and a
 * holder with no store falls back to the JVM's default trust. The configuration tests show
 * defaults filled in for missing key-store elements and given values used as they are, with two
 * entry points reading the same source the same way.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import arc.ConfigLoader;
import arc.DefaultSource;
import arc.KeyStoreConfig;
import arc.XmlElement;
import arc.network.secure.ExEmptyTrustStore;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class TrustAndKeyStoreTest
{
    @Test
    public void delegatingTrustManagerRefusesWhileTheStoreIsEmpty() throws Exception
    {
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from null sets up an empty, usable store.
        empty.load(null, null);
        TrustStoreHolder holder = new TrustStoreHolder(empty);
        DelegatingTrustManager tm = new DelegatingTrustManager(holder);
        try
        {
            // Both the server and the client check refuse while the held store has no entries.
            tm.checkServerTrusted(new X509Certificate[0], "RSA");
            fail("an empty store trusted a chain");
        }
        catch (ExEmptyTrustStore expected)
        {
        }
        try
        {
            tm.checkClientTrusted(new X509Certificate[0], "RSA");
            fail("an empty store trusted a chain");
        }
        catch (ExEmptyTrustStore expected)
        {
        }

        // A replaced store takes effect without a new trust manager.
        KeyStore jdk = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        String alias = jdk.aliases().nextElement();
        KeyStore one = KeyStore.getInstance(KeyStore.getDefaultType());
        one.load(null, null);
        // A fresh store holding one copied root, so getAcceptedIssuers is expected to list exactly
        // that certificate.
        one.setCertificateEntry(alias, jdk.getCertificate(alias));
        holder.setTrustStore(one);
        assertArrayEquals(new Object[] { jdk.getCertificate(alias) }, tm.getAcceptedIssuers());

        // No store: the JVM's default one checks the chain, and trusts its own root.
        new DelegatingTrustManager(new TrustStoreHolder(null))
                .checkServerTrusted(new X509Certificate[] { (X509Certificate) jdk.getCertificate(alias) }, "RSA");
    }

    @Test
    public void keyStoreSettingsFallBackToTheirDefaults() throws Exception
    {
        // The relative directory is the base that the default file name "certs" resolves against.
        File dir = new File("conf");
        KeyStoreConfig none = new ConfigLoader(new DefaultSource(dir, XmlElement.parse("<config/>"))).getKeyStore();
        assertNull(none.type());
        assertEquals(new File(dir, "certs"), none.file());
        assertArrayEquals("password".toCharArray(), none.password().getChars());

        // Setting only the type still leaves the file and the password at their defaults.
        KeyStoreConfig partial = new ConfigLoader(new DefaultSource(dir,
                XmlElement.parse("<config><key-store><type>PKCS12</type></key-store></config>"))).getKeyStore();
        assertEquals("PKCS12", partial.type());
        assertEquals(new File(dir, "certs"), partial.file());
        assertArrayEquals("password".toCharArray(), partial.password().getChars());
    }

    @Test
    public void keyStoreSettingsAreReadFromTheKeyStoreElement() throws Exception
    {
        // An absolute file path is used as given and is not resolved under conf.
        DefaultSource config = new DefaultSource(new File("conf"), XmlElement.parse(
                "<config><key-store><type>JKS</type><file>/keys/client.jks</file><password>s3cret</password></key-store></config>"));
        // ConfigLoader.getKeyStore and app.util.KeyStoreConfig.buildKeyStore must give the same
        // three values from the same source.
        for (KeyStoreConfig ks : new KeyStoreConfig[] { new ConfigLoader(config).getKeyStore(),
                new app.util.KeyStoreConfig(config).buildKeyStore() })
        {
            assertEquals("JKS", ks.type());
            assertEquals(new File("/keys/client.jks"), ks.file());
            assertArrayEquals("s3cret".toCharArray(), ks.password().getChars());
        }
    }
}
