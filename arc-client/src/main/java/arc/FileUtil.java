package arc;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the import and copy code.
 */
public class FileUtil
{
  /**
   * The folder's entries, or null if it is not a folder or cannot be listed.
   */
  public static File[] listFiles(File dir)
  {
    return dir.listFiles();
  }

  public static boolean exists(File f)
  {
    return f.exists();
  }

  /**
   * The file's length in bytes (0 if it does not exist).
   */
  public static long sizeOf(File f)
  {
    return f.length();
  }

  /**
   * The number of files under the folder, at any depth, that the acceptor accepts.
   */
  public static long sizeOf(File dir, FileAcceptor acceptor)
  {
    File[] files = listFiles(dir);
    if (files == null) return 0;
    long count = 0;
    for (File f : files)
    {
      if (f.isDirectory())
        count += sizeOf(f, acceptor);
      else if (acceptor.accept(f))
        count++;
    }
    return count;
  }

  public static void ensureParentDirectory(File f) throws IOException
  {
    File parent = f.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      throw new IOException("Cannot create directory: " + parent);
  }

  /**
   * Copies the content of one file to another, replacing it.
   */
  public static void copy(File from, File to) throws IOException
  {
    FileStream in = new FileStream(from);
    try
    {
      StreamCopier.copyToFile(in, to);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The text after the last dot of a name, or null when there is none.
   */
  public static String extension(String name)
  {
    int idx = name.lastIndexOf('.');
    return idx == -1 ? null : name.substring(idx + 1);
  }
}
