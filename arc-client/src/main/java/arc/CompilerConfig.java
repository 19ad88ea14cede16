package arc;

/**
 * Settings shared by the compilers of a process, installed with CompilerConfigHolder.set.
 */
public class CompilerConfig {
}
