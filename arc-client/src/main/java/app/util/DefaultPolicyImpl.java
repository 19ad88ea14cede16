/*
 * Final, empty concrete subclass whose instance backs DefaultPolicy.DEFAULT.
 */
package app.util;

final class DefaultPolicyImpl extends DefaultPolicy
{

    DefaultPolicyImpl()
    {
    }
}
