/*
 * Keeps one process-wide counter that increment and decrement raise and lower by one, each under
 * the class lock.
 */
package arc;

import java.util.HashMap;
import java.util.Map;

public class ActiveCounter
{
	
	private static int count;
	private static Map registry;

	static
	{
	  count = 0;
	  registry = new HashMap();
	}

	public static synchronized void increment(
		Object session, Object wrapper)
	{
    ++count;
	}

	public static synchronized void decrement(Object session, Object stmt)
	{
    --count;
	}

}
