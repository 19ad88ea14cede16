package arc.mf.client;

/**
 * Context of a service request (set with ServiceRequest.setContext).
 */
public interface ServiceContext {
}
