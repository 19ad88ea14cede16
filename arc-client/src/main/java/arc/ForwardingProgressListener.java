/*
 * Adapts a Progress to CancelCheck: only transferred byte counts reach Progress.update; it never
 * reports cancellation and ignores begin and end.
 */
package arc;

final class ForwardingProgressListener implements CancelCheck {

    ForwardingProgressListener(Progress listener) {
        this.progress = listener;
    }

    final Progress progress;

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void begin(int pos, long count) {
    }

    @Override
    public void transferred(long count) {
        progress.update(count);
    }

    @Override
    public void end(int pos) {
    }
}
