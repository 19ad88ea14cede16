package arc;

/**
 * The argument builder under the name ServerAssetSink uses.
 */
public class ArgumentList extends ServiceArgs {
}
