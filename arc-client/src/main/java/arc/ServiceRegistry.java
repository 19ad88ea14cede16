/*
 * Builds one ServiceContext from the default configuration on first use and shares it between a
 * ServiceFactory and a ServiceLocator. Both getters lock the class, so the build runs only once.
 */
package arc;

public class ServiceRegistry {
    private static ServiceFactory primary;
    private static ServiceLocator secondary;
    private static boolean initialized = false;

    synchronized public static ServiceFactory getPrimary() {

        if (!initialized) {
            initialize();
        }

        return primary;
    }

    synchronized public static ServiceLocator getSecondary() {
        if (!initialized) {
            initialize();
        }

        return secondary;
    }

    private static void initialize() {

        if (!initialized) {
            ConfigLoader loader = new ConfigLoader(new DefaultSource());

            ContextBuilder builder = new ContextBuilder();
            ServiceContext c = builder.build(loader.load());

            primary = new ServiceFactory(c);
            secondary = new ServiceLocator(c);

            // Set last, so if loading or building throws, the next getter call tries the whole
            // build again.
            initialized = true;
        }
    }
}
