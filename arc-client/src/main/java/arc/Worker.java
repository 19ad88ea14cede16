package arc;

/**
 * A unit of work an Extractor makes for its input; running it does the work.
 */
public interface Worker extends Runnable
{
}
