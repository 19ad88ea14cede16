package arc.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Resolves a host name to its addresses.
 */
public class HostAddress
{
    /**
     * The host name does not resolve.
     */
    public static class ExHostUnknown extends UnknownHostException
    {
        public ExHostUnknown(String host, Throwable cause)
        {
            super("Unknown host: " + host);
            initCause(cause);
        }
    }

    /**
     * Every address of the host, in the resolver's order.
     *
     * @param timeout milliseconds to wait for the resolver; 0 waits as long as it takes.
     */
    public static List<InetAddress> resolve(int timeout, String host) throws ExHostUnknown
    {
        // The lookup runs on the common ForkJoinPool; after a timeout it is not cancelled.
        CompletableFuture<InetAddress[]> lookup = CompletableFuture.supplyAsync(() -> {
            try
            {
                return InetAddress.getAllByName(host);
            }
            catch (UnknownHostException e)
            {
                throw new IllegalStateException(e);
            }
        });
        try
        {
            // A timeout of 0 or less waits without limit.
            InetAddress[] all = timeout > 0 ? lookup.get(timeout, TimeUnit.MILLISECONDS) : lookup.get();
            return Arrays.asList(all);
        }
        catch (Exception e)
        {
            // For a failed lookup the causes run ExecutionException, IllegalStateException,
            // UnknownHostException, and the last is kept. A timeout has no cause, so e itself is
            // kept.
            Throwable cause = e.getCause() != null && e.getCause().getCause() != null ? e.getCause().getCause() : e;
            throw new ExHostUnknown(host, cause);
        }
    }
}
