package app.util;

import arc.Request;

/**
 * A request message under the name the app connection uses.
 */
public class ServerRequest extends Request
{
    /**
     * The number of the send in progress: 1 for the first.
     */
    public int getAttempt()
    {
        // attemptCount is inherited from arc.Request; this only gives it the app name.
        return attemptCount();
    }
}
