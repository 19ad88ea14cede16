package arc.mf.client.transferable;

import java.util.HashMap;
import java.util.Map;

/**
 * The factories this module declared, by transfer type.
 */
public class TransferableObjectRegistry {

    /**
     * Static, so declarations last for the module's lifetime and are shared by all callers.
     */
    private static Map<String, TransferableObjectFactory> _factories = new HashMap<String, TransferableObjectFactory>();

    /**
     * Declaring a type again replaces the earlier factory.
     */
    public static void declare(String type, TransferableObjectFactory factory) {
        _factories.put(type, factory);
    }

    /**
     * Returns null when no factory has been declared for the state's type.
     */
    public static TransferableObject create(TransferableState s) {
        TransferableObjectFactory f = _factories.get(s.type());
        if (f == null) {
            return null;
        }
        return f.create(s);
    }
}
