package arc;

/**
 * Marker for objects that can be bound.
 */
public interface Bindable {
}
