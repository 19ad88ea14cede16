package arc;

/**
 * The global service locator, over the shared service context (ServiceRegistry.getSecondary).
 */
public class ServiceLocator {

    /**
     * Fixed at construction and never replaced.
     */
    private final ServiceContext context;

    public ServiceLocator(ServiceContext context) {
        this.context = context;
    }
}
