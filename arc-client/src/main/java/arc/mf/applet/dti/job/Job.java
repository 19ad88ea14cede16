package arc.mf.applet.dti.job;

/**
 * A unit of transfer work.
 */
public class Job {

    /** The job was stopped before it finished. */
    public static class ExTerminated extends Exception {
        /**
         * A checked exception, not an IOException, so I/O handlers miss it.
         */
        public ExTerminated() {
            super("The job was terminated");
        }
    }
}
