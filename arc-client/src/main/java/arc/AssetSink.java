package arc;

/**
 * Where an asset compile sends the items it takes: the server, memory for a dry run, or a log in
 * front of either.
 */
public interface AssetSink extends TermCompiler {
}
