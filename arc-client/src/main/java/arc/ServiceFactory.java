package arc;

/**
 * The global service factory, over the shared service context (ServiceRegistry.getPrimary).
 */
public class ServiceFactory {

    /**
     * Fixed at construction and never replaced.
     */
    private final ServiceContext context;

    public ServiceFactory(ServiceContext context) {
        this.context = context;
    }
}
