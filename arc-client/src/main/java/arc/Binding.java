/*
 * Empty final class that carries no state or behaviour of its own and only declares that it
 * implements Bindable.
 */
package arc;

public final class Binding implements Bindable {

}
