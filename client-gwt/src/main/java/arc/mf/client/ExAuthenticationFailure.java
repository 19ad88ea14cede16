/*
 * Client-side exception for a failed authentication, tied to a server exception by its class name.
 */
package arc.mf.client;

public class ExAuthenticationFailure extends Exception {

    public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailure";

    public ExAuthenticationFailure() {

        super("Authentication failure");
    }
}
