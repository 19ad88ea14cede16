/*
 * Presents one entry of an already open jar as a URL connection; connect has nothing to do, and
 * each getInputStream call opens a new stream from the jar.
 */
package arc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryUrlConnection extends URLConnection
{
  private JarFile jarFile;
  private ZipEntry entry;
  private InputStream stream;
  
  public JarEntryUrlConnection(URL url, JarFile jarFile, ZipEntry entry)
  {
    super(url);
    this.jarFile = jarFile;
    this.entry = entry;
    this.stream = null;
  }

  @Override
  public int getContentLength()
  {
    // ZipEntry reports -1 for an unknown size, which passes through the cast as -1.
    return (int)entry.getSize();
  }

  @Override
  public void connect() {}

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    return jarFile.getInputStream(entry);
  }
}
