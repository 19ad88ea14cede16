package arc;

/**
 * Object helpers that accept null.
 */
public class ObjectUtil
{
	/**
	 * True when both are null or a equals b.
	 */
	public static boolean equal(Object a, Object b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// Only a's equals is used, so a one-sided equals can answer differently when the arguments
		// are swapped.
		return a.equals(b);
	}
}
