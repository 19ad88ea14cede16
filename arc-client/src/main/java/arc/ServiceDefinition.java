package arc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A service a term imports its items through, instead of asset.create/asset.set. A template
 * definition has its arguments filled for each item from the options and the item's settings.
 */
public class ServiceDefinition implements app.util.ConstructRef {

    private final String service;
    private final String argsXml;
    private final boolean template;
    /**
     * Starts empty; add appends in call order and keeps duplicates.
     */
    private final List<ServiceArgument> arguments;

    /**
     * @param service The service name, or "variable:NAME" to take it from an option variable.
     * @param argsXml The argument elements, without an enclosing element.
     * @param template Whether the arguments are filled per item.
     */
    public ServiceDefinition(String service, String argsXml, boolean template) {
        // A value of "variable:NAME" is stored as given; nothing here resolves it.
        this.service = service;
        this.argsXml = argsXml;
        this.template = template;
        this.arguments = new ArrayList<ServiceArgument>();
    }

    /**
     * Appends to the list that getArguments returns.
     */
    public void add(ServiceArgument argument) {
        this.arguments.add(argument);
    }

    public String getService() {
        return this.service;
    }

    public String getArgsXml() {
        return this.argsXml;
    }

    public boolean isTemplate() {
        return this.template;
    }

    /**
     * Returns the backing list itself, so later calls to add show through it.
     */
    public Collection<ServiceArgument> getArguments() {
        return this.arguments;
    }
}
