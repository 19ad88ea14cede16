package app.util;

/**
 * The service definition of a construct under the name the app classes use;
 * arc.ServiceDefinition implements it.
 */
public interface ConstructRef {
}
