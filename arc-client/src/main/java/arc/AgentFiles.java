package arc;

import java.io.File;

/**
 * This provides the location of the agent files.
 *
 */
public class AgentFiles {

    /**
     * Get the file object for the agent jar file.
     */
    public static File getAgentJarFile() {
        // The directory comes from AgentConfig, so both agent files sit side by side.
        return new File(AgentConfig.getDirectory(), "dtiagent.jar");
    }

    /**
     * Get the file object for the agent launch inf file.
     */
    public static File getAgentInfFile() {
        return new File(AgentConfig.getDirectory(), "dtiagent.inf");
    }
}
