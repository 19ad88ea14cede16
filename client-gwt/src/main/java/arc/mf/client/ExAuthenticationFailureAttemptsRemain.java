/*
 * Signals a failed authentication that still allows retries, and carries how many attempts are
 * left.
 */
package arc.mf.client;

/**
 * Authentication failure with some attempts remaining.
 */
public class ExAuthenticationFailureAttemptsRemain extends Throwable {

    public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailureAttemptsRemain";

    private int _attempts = 0;

    /**
     * The count also goes into the message, e.g. 2 gives "Authentication failure - 2 attempts
     * remaining."
     */
    public ExAuthenticationFailureAttemptsRemain(int attempts) {
        super("Authentication failure - " + attempts + " attempts remaining.");
        _attempts = attempts;
    }

    public int attemptsRemaining() {
        return _attempts;
    }

}
