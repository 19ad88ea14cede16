package arc;

/**
 * Settings passed to an Extractor when it makes a worker.
 */
public class ExtractOptions
{
}
