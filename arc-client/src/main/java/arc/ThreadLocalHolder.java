/*
 * Holds one private per-thread value in a static ThreadLocal.
 */
package arc;

public class ThreadLocalHolder
{
	private static ThreadLocal<Object> threadLocalValue = new ThreadLocal<Object>();
}
