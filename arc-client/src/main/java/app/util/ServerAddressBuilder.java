package app.util;

import java.util.List;

/**
 * Builder for ServerAddress class to help clean up the parameter passing. The
 * default values are:
 * <ul>
 * <li><tt>timeout</tt>: 0</li>
 * <li><tt>tls</tt>: true</li>
 * <li><tt>label</tt>: null</li>
 * <li><tt>encrypted</tt>: false</li>
 * <li><tt>verifyPeer</tt>: true</li>
 * </ul>
 * 
 */
public class ServerAddressBuilder
{

    public ServerAddressBuilder()
    {
        timeout = 0;
        tls = true;
        label = null;
        encrypted = false;
        verifyPeer = true;
    }

    /**
     * Set the host name to build a server address for.
     */
    public ServerAddressBuilder setHostname(String hostname)
    {
        this.hostname = hostname;
        return this;
    }

    /**
     * Set the port number for the server address. Must be greater than zero.
     */
    public ServerAddressBuilder setPort(int port)
    {
        // Checked only when assertions are enabled; otherwise any value is kept, and port stays 0
        // if never set.
        assert port > 0 : "Not a valid port number";
        this.port = port;
        return this;
    }

    public ServerAddressBuilder setTimeout(int timeout)
    {
        this.timeout = timeout;
        return this;
    }

    /**
     * Set the appropriate TLS and encryption modes from a security preference
     * object.
     * 
     * @see SecurityPreference
     */
    public ServerAddressBuilder setSecurity(SecurityPreference pref)
    {
        // Overwrites both tls and encrypted. Whichever of this, setTls and setEncrypted is called
        // last wins.
        tls = pref.useTls();
        encrypted = pref.useEncryption();
        return this;
    }

    /**
     * Enable or disable TLS.
     */
    public ServerAddressBuilder setTls(boolean tls)
    {
        this.tls = tls;
        return this;
    }

    /**
     * Enable or disable encryption.
     */
    public ServerAddressBuilder setEncrypted(boolean encrypted)
    {
        this.encrypted = encrypted;
        return this;
    }

    /**
     * Return a ServerAddress instance with the values set in this builder.
     * 
     * @throws RuntimeException
     *             Either both addresses and hostname were set, or at least one
     *             of them was not set.
     */
    public ServerAddress build()
    {
        // Exactly one of addresses or hostname must be set. label and verifyPeer are passed with
        // their constructor defaults, null and true, as no setter here changes them.
        if (addresses == null && hostname == null)
            throw new RuntimeException("One of address or hostname must be specified.");
        if (addresses != null && hostname != null)
            throw new RuntimeException("Only one of address or hostname can be specified.");
        else
            return new ServerAddress(addresses, hostname, port, timeout, tls, label, encrypted, verifyPeer);
    }

    private List addresses;
    private String hostname;
    private int port;
    private int timeout;
    private boolean tls;
    private String label;
    private boolean encrypted;
    private boolean verifyPeer;
}
