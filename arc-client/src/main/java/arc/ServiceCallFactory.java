package arc;

import arc.xml.XmlDoc;

import java.io.File;
import java.util.Iterator;

/**
 * This factory is used to determine how the service is setup based on the
 * definition.
 */
public class ServiceCallFactory {

    /**
     * This is the main method. The term is used to refer to the server service
     * setup in the definition.
     *
     * @param server The server connection to be used to create the service
     *                call.
     * @param t The term that defines the service.
     * @param options The asset options being used.
     * @param def The service definition.
     * @param p The path to be used.
     * @param fi The file info to be used.
     */
    public static ServiceCall buildCall(ServerConnection server,
                                        Term t,
                                        AssetOptions options,
                                        ServiceDefinition def,
                                        String p,
                                        FileInfo fi) {
        // Every failure, including the missing-variable case, is rethrown unchecked, so callers
        // cannot see these in a throws clause.
        try {
            // setup the arguments that will be used
            String args = def.getArgsXml();
            // Only templates get arguments filled from the options and file info; other
            // definitions pass their argument XML unchanged.
            if (def.isTemplate()) {
                if (args == null) {
                    args = "";
                }

                String namespace = options.getNamespace();
                String name = options.getName();

                String sep = File.separator;
                // On Windows every "\" becomes "/", so "a\b" is joined as "a/b".
                if (sep.equals("\\")) {
                    // this is windows: namespace paths separate with "/"
                    p = p.replace("\\", "/");
                }
                // now parse the file system path returned by the match.
                String key = PathUtil.join(namespace, p, "/");

                // the file extension
                String extension = FileUtil.extension(p);

                // This splits up the namespace and name into separate components
                // if the asset name has not been supplied
                PathParts pp = PathUtil.split(key, '/', true);
                if (pp.parent != null) {
                    // the item goes to the namespace of its own folder
                    namespace = pp.parent;
                }
                // An explicit name in the options is used over the last component of the joined
                // path.
                if (name == null) {
                    name = pp.name;
                }

                // all arguments must be in an args element
                String xml = "<args>" + args + "</args>";
                XmlDoc d = new XmlDoc();
                d.parse(xml);
                XmlElement ce = d.root();

                Iterator ai = def.getArguments().iterator();
                while (ai.hasNext()) {
                    ServiceArgument sa = (ServiceArgument) ai.next();
                    String argName = sa.getName();

                    if (argName.equals("root.namespace")) {
                        sa.apply(ce, "namespace", options.getNamespace());
                    } else if (argName.equals("namespace")) {
                        sa.apply(ce, "namespace", namespace);
                    } else if (argName.equals("name")) {
                        sa.apply(ce, "name", name);
                    } else if (argName.equals("description")) {
                        sa.apply(ce, "description", options.getDescription());
                    } else if (argName.equals("type")) {
                        sa.apply(ce, "type", options.getType());
                    } else if (argName.equals("logical.type")) {
                        sa.apply(ce, "lctype", fi.getLogicalType());
                    } else if (argName.equals("encapsulation.type")) {
                        sa.apply(ce, "ctype", fi.getEncapsulationType());
                    } else if (argName.equals("extension")) {
                        sa.apply(ce, "cext", extension);
                    } else if (argName.equals("model")) {
                        sa.apply(ce, "model", options.getModel());
                    } else if (argName.equals("geoshape")) {
                        sa.apply(ce, "geoshape", options.getGeoShape());
                    } else if (argName.equals("meta")) {
                        // A null element name is passed, so the argument itself decides where the
                        // metadata goes.
                        sa.apply(ce, null, options.getMeta());
                    } else if (argName.startsWith("variable:")) {
                        // the argument takes its value from a variable
                        String var = argName.substring("variable:".length());
                        String value = options.getVariable(var);
                        sa.apply(ce, var, value);
                    }
                }
                // serialise the updated arguments
                args = ce.toXml(false);
            }

            String service = def.getService();
            // The service name can itself be taken from a variable; an unset variable is a hard
            // error here, unlike an unset argument variable.
            if (service.startsWith("variable:")) {
                String var = service.substring("variable:".length());
                service = options.getVariable(var);
                if (service == null) {
                    throw new Exception("FCP: variable " + var + " has not been set. It is required for the service name.");
                }
            }

            return new ServiceCall(server, service, args, 1);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
