package app.util;

import arc.FileInfo;
import arc.ServerConnection;
import arc.ServiceCallFactory;
import arc.ServiceDefinition;

/**
 * Builds the call of a construct's service definition (arc.ServiceCallFactory) under the names
 * the app classes use.
 */
class TemplateCallFactory {

    static ServerCall create(ServerSession session, Construct construct, Spec spec, ConstructRef template, String pathName, FileMetadata metadata) {
        // The casts throw ClassCastException unless session, template and metadata really are
        // those arc types.
        return new ServerCall(ServiceCallFactory.buildCall((ServerConnection) session, construct, spec.getOptions(),
                (ServiceDefinition) template, pathName, (FileInfo) metadata));
    }
}
