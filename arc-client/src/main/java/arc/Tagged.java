/*
 * Declares an empty interface with no methods.
 */
package arc;

public interface Tagged {
}
