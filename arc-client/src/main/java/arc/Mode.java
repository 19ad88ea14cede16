package arc;

/**
 * Whether the values of a date type carry a time.
 */
public enum Mode {
    YES, NO, MAYBE, UNKNOWN;

    /**
     * YES for true, NO for false.
     */
    public static Mode fromFlag(boolean includesTime) {
        return includesTime ? YES : NO;
    }

    /**
     * Only NO rules out a time.
     */
    public boolean includesTime() {
        // So MAYBE and UNKNOWN both count as carrying a time.
        return this != NO;
    }
}
