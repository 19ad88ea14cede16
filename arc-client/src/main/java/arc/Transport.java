package arc;

import app.util.MessageProtocol;

/**
 * The message protocol under the name RetryingConnection uses.
 */
public class Transport extends MessageProtocol {
}
