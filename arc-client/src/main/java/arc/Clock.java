package arc;

/**
 * The wall clock the library reads its times from.
 */
public class Clock
{
	/**
	 * The current time in milliseconds since the epoch.
	 */
	public static long now()
	{
		// Wall-clock time, which jumps when the system clock is changed, so it is not suited to
		// timing intervals.
		return System.currentTimeMillis();
	}

	/**
	 * The same as now().
	 */
	public static long currentMillis()
	{
		return now();
	}
}
