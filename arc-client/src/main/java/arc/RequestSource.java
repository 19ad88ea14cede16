/*
 * Adapts a CancelCheck to CopyProgress: a copy reports aborted exactly when the check reports
 * cancellation.
 */
package arc;

class RequestSource implements CopyProgress {

    final RetryingConnection owner;
    final CancelCheck source;

    RequestSource(RetryingConnection owner,CancelCheck source) {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public boolean isAborted() {
        return this.source.isCancelled();
    }

    @Override
    public long getCheckInterval() {
        return 0;
    }
}
