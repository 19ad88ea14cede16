/*
 * Identity of type secure.identity holding a user and an optional domain; the one-argument
 * constructor stores its whole string as the user, with a null domain.
 */
package arc;

public class SecureIdentity implements Identity {

    private String user;
    private String domain;

    public SecureIdentity(String userAndDomain) {
        this(null, userAndDomain);
    }

    public SecureIdentity(String domain, String user) {
        this.user = user;
        this.domain = domain;
    }

    @Override
    public String getType() {
        return "secure.identity";
    }

    @Override
    public String getDomain() {
        return this.domain;
    }

    @Override
    public String getUser() {
        return this.user;
    }
}
