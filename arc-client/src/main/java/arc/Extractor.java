/*
 * Returns names and builds a Worker to process an input Stream.
 */
package arc;

public interface Extractor
{
  public String[] getNames();
  public Worker create(
    Stream input, ExtractOptions options, int requestedThreadCount);
}
