/*
 * Reports an authentication failure caused by an expired password, tied to the matching server
 * exception name.
 */
package arc.mf.client;

public class ExAuthenticationPasswordExpired extends Throwable {

    public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExPasswordExpired";

    public ExAuthenticationPasswordExpired() {

        super("Authentication failure - password expired.");
    }
}
