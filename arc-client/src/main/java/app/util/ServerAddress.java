package app.util;

import arc.ObjectUtil;
import arc.network.HostAddress;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * This class represents the address of a server. This includes host name (or
 * list of addresses), port, encryption/TLS settings, label, and backoff
 * state.
 *
 */
public class ServerAddress
{

    /**
     * Constructs a new address for the specified hostname/addresses. Either
     * addresses or hostname can be specified.
     * 
     * @param addrs
     *            list of one or more InetAddress instances.
     * @param hostname
     *            server host name.
     * @param port
     *            server port.
     * @param timeout
     *            setting passed to the host name resolution.
     * @param tls
     *            enable TLS.
     * @param label
     *            the human-friendly label. Used for display purposes.
     * @param encrypted
     *            enable encryption.
     * @param verifyPeer
     *            only used if encrypted is true.
     */
    public ServerAddress(List addrs, String hostname, int port, int timeout, boolean tls, String label,
            boolean encrypted, boolean verifyPeer)
    {
        // With no host name, the first address supplies one; InetAddress.getHostName may do a
        // reverse lookup.
        if (hostname == null && addrs != null && !addrs.isEmpty())
            hostname = ((InetAddress)addrs.get(0)).getHostName();
        host = hostname;
        // An empty list is stored as null, so it is later resolved from the host name, like a
        // missing list.
        addresses = addrs != null && addrs.isEmpty() ? null : addrs;
        this.port = port;
        resolveTimeout = timeout;
        this.tls = tls;
        this.label = label;
        this.encrypted = encrypted;
        this.verifyPeer = verifyPeer;
    }

    /**
     * Get the socket address for the specified address index.
     */
    public InetSocketAddress getSocketAddress(int index)
            throws HostAddress.ExHostUnknown
    {
        // If getAddress returns null, InetSocketAddress uses the wildcard address.
        return new InetSocketAddress(getAddress(index), port);
    }

    /**
     * Get the number of addresses associated with this server address. If it
     * was initialized with one or more addresses, it will return that many. If
     * it was constructed with a host name, it will resolve the address and
     * return the number associated with it.
     */
    public synchronized int getAddressCount()
            throws HostAddress.ExHostUnknown
    {
        // The first call may resolve the host name, which can throw ExHostUnknown.
        List addrs = resolveAddresses();
        return addrs != null ? addrs.size() : 0;
    }

    private synchronized List resolveAddresses()
            throws HostAddress.ExHostUnknown
    {
        // A null result leaves addresses null, so the next call resolves again; a non-null result
        // is kept and reused.
        if (addresses == null)
            addresses = HostAddress.resolve(resolveTimeout, host);
        if (addresses != null && failedUntil == null)
        {
            // Sized once, from the first address list; every entry starts at 0, meaning not
            // failed.
            failedUntil = new long[addresses.size()];
            for (int i = 0; i < failedUntil.length; i++)
                failedUntil[i] = 0L;

        }
        return addresses;
    }

    /**
     * Return the InetAddress for the specified index.
     * 
     * @throws HostAddress.ExHostUnknown
     *             Failed to resolve IP address.
     */
    public synchronized InetAddress getAddress(int index)
            throws HostAddress.ExHostUnknown
    {
        List addrs = resolveAddresses();
        if (addrs == null)
            return null;
        else
            return (InetAddress)addrs.get(index);
    }

    /**
     * Return true if last connect failed for the specified address. The address
     * is identified by index.
     */
    public synchronized boolean isFailed(int index)
    {
        if (failedUntil == null)
            return false;
        // Any nonzero time counts as failed, whatever its value.
        return failedUntil[index] != 0L;
    }

    /**
     * Return true if the time recorded for the address at <tt>index</tt> is
     * before <tt>limit</tt>.
     */
    public synchronized boolean isBackedOff(int index, long limit)
    {
        if (failedUntil == null)
            return false;
        // Example: marked at 500 and asked with limit 800 gives true, while marked at 800 with
        // limit 800 gives false. A never-failed entry holds 0, which is below any positive limit.
        return failedUntil[index] < limit;
    }

    /**
     * Mark the address identified by index as having failed to connect,
     * recording the specified time.
     * 
     * @param index
     *            The index of the failed address.
     * @param limit
     *            The time to record for the address.
     */
    public synchronized void markFailed(int index, long limit)
    {
        // Before resolution there is no array, so the failure is not recorded.
        if (failedUntil == null)
            return;
        failedUntil[index] = limit;
    }

    /**
     * Mark the addressed identified by index as having connected successfully.
     */
    public synchronized void markOk(int index)
    {
        // Precondition: addresses have been resolved, since failedUntil is not checked for null
        // here. Success also clears the last error.
        failedUntil[index] = 0L;
        lastError = null;
    }

    /**
     * Get the last error (if any) that occurred when trying to connect to one
     * of the addresses.
     */
    public Throwable getLastError()
    {
        return lastError;
    }

    /**
     * Set the last error for the last connect attempt.
     * 
     * @param error
     *            The last error.
     */
    public void setLastError(Throwable error)
    {
        lastError = error;
    }

    /**
     * The host name.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * The host name or IP address as shown to a user.
     */
    public String getDisplayHost()
    {
        if (addresses == null)
            return getHost();
        // Once a host name has resolved, this shows the first resolved address in
        // InetAddress.toString form instead of the plain name.
        return ((InetAddress)addresses.get(0)).toString();
    }

    /**
     * The server port number.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * The security level. One of:
     * <ul>
     * <li><tt>0</tt>: no TLS</li>
     * <li><tt>1</tt>: TLS without encryption</li>
     * <li><tt>2</tt>: TLS with encryption</li>
     * </ul>
     */
    public int getSecurityLevel()
    {
        // Example: tls false gives 0 whatever encrypted is; tls with encrypted gives 2.
        int securityLevel = 0;
        if (tls)
            if (encrypted)
                securityLevel = 2;
            else
                securityLevel = 1;
        return securityLevel;
    }

    /**
     * TLS setting.
     */
    public boolean isTls()
    {
        return tls;
    }

    /**
     * Encrypted setting.
     */
    public boolean isEncrypted()
    {
        return encrypted;
    }

    /**
     * Peer verification setting.
     */
    public boolean isVerifyPeer()
    {
        return verifyPeer;
    }

    /**
     * The label. This is not necessarily unique and may not be defined.
     */
    public String getLabel()
    {
        return label;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ServerAddress that = (ServerAddress)o;
        // The address list is compared as held, so a host-named instance compares differently
        // before and after it resolves. Failure marks and the last error are ignored.
        return ObjectUtil.equal(addresses, that.addresses) && ObjectUtil.equal(host, that.host) && port == that.port &&
                resolveTimeout == that.resolveTimeout && verifyPeer == that.verifyPeer && encrypted == that.encrypted &&
                tls == that.tls && ObjectUtil.equal(label, that.label);
    }

    public int hashCode()
    {
        // Hashes only the host, or the first address when there is no host, so instances equal
        // under equals hash alike.
        if (host == null)
            return addresses != null ? addresses.get(0).hashCode() : 0;
        else
            return host.hashCode();
    }

    public String toString()
    {
        // The label and the addresses are left out of the text.
        return "[host=" + getHost() + ", port=" + getPort() + ", encrypted=" + isEncrypted() + "]";
    }

    private final String host;
    /**
     * An empty list passed in is never kept; resolution may fill this later.
     */
    private List addresses;
    private final int port;
    private final int resolveTimeout;
    private final boolean tls;
    private final String label;
    private final boolean encrypted;
    private final boolean verifyPeer;
    /**
     * One entry per address: 0 means usable, otherwise the time passed to markFailed.
     */
    private long failedUntil[];
    private Throwable lastError;
}
