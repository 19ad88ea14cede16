/*
 * Read-only holder of server settings whose private fields get their values only from their
 * initializers in this class: disabled, with no name, description, tracer, cache or policy, a
 * maxAgeHours of 24 and a pollInterval of 1000.
 */
package arc;

public class ServerSettings {

    private boolean enabled = false;
    private String name = null;
    private String description = null;
    private int maxAgeHours = 24;
    private TraceListener tracer = null;
    private ServerCache cache = null;
    private ServerPolicy policy = null;
    private int pollInterval = 1000;

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getName() {
        return this.name;
    }

    public TraceListener getTracer() {
        return this.tracer;
    }

    public ServerCache getCache() {
        return this.cache;
    }

    public int getPollInterval() {
        return this.pollInterval;
    }

    public ServerPolicy getPolicy() {
        return this.policy;
    }

    public String getDescription() {
        return this.description;
    }

    public int getMaxAgeHours() {
        return this.maxAgeHours;
    }
}
