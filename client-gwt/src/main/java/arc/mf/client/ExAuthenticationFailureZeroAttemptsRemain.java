/*
 * Stands for the server's no-attempts-left authentication failure, identified by its exception
 * class name.
 */
package arc.mf.client;

public class ExAuthenticationFailureZeroAttemptsRemain extends Throwable {

    public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExZeroFailureAttemptsRemain";

}
