/*
 * A Policy subclass that exposes a shared DefaultPolicyImpl instance as DEFAULT.
 */
package app.util;

public class DefaultPolicy extends Policy
{

    DefaultPolicy()
    {
    }

    public static final Policy DEFAULT = new DefaultPolicyImpl();
}
