package arc.archive;

/**
 * Writes an archive's index as XML.
 */
public class ArchiveXmlOutput {

    /** An archive type that is not known. */
    public static class ExInvalidType extends Exception {
        /**
         * Checked, and it appears in the throws lists of the writer and archive methods.
         */
        public ExInvalidType(String message) {
            super(message);
        }
    }
}
