/*
 * Stream handler bound to one jar entry: every URL it opens yields a connection that reads that
 * same entry, whatever the URL says.
 */
package arc;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryUrlHandler extends URLStreamHandler
{
  private JarFile jarFile;
  private ZipEntry entry;
  
  public JarEntryUrlHandler(JarFile jarFile, ZipEntry entry)
  {
    this.jarFile = jarFile;
    this.entry = entry;
  }
  
  protected URLConnection openConnection(URL u)
  {
    return new JarEntryUrlConnection(u, jarFile, entry);
  }
  
}
