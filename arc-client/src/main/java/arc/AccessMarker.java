package arc;

import app.util.ConnectionListener;

/**
 * The connection listener under the name RetryingConnection's constructor takes.
 */
public interface AccessMarker extends ConnectionListener {
}
