/*
 * Describes an identity by a type string, a user and a domain.
 */
package arc;

public interface Identity {
    String getType();
    String getUser();
    String getDomain();
}
