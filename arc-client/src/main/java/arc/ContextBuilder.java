package arc;

/**
 * Builds the service context from a loaded configuration.
 */
public class ContextBuilder {

    /**
     * Each call returns a new context; nothing is cached between calls.
     */
    public ServiceContext build(DefaultSource configuration) {
        return new ServiceContext(configuration);
    }
}
