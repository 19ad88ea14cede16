/*
 * Decides whether a file is chosen; FileUtil.sizeOf counts only accepted files.
 */
package arc;

import java.io.File;

/**
 * Chooses files.
 */
public interface FileAcceptor
{
  public boolean accept(File f);
}
