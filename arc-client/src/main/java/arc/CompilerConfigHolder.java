package arc;

/**
 * Holds the compiler settings in force for the process.
 */
public class CompilerConfigHolder {

    /**
     * volatile, so a config set on one thread is seen by later gets on other threads; null until
     * set is called.
     */
    private static volatile CompilerConfig config;

    public static void set(CompilerConfig c) {
        config = c;
    }

    public static CompilerConfig get() {
        return config;
    }
}
