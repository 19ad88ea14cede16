package arc;

/**
 * The context the service factory and locator share: the configuration it was built from.
 */
public class ServiceContext {

    /**
     * Set once by the constructor and never replaced.
     */
    private final DefaultSource configuration;

    /**
     * The same instance is handed to both the factory and the locator.
     */
    public ServiceContext(DefaultSource configuration) {
        this.configuration = configuration;
    }
}
