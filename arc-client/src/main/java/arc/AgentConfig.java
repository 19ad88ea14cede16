package arc;

import java.io.File;

/**
 * Where the local transfer agent's files are kept: the folder .arc/agent in the user's home.
 */
public class AgentConfig
{
  public static File getDirectory()
  {
    // Example: home /home/u gives /home/u/.arc/agent; the folder is not created here.
    return new File(new File(System.getProperty("user.home"), ".arc"), "agent");
  }
}
