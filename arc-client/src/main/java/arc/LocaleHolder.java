/*
 * Gives the calling thread's locale, falling back to the JVM default when none is set.
 */
package arc;

import java.util.Locale;

public class LocaleHolder
{
	public static ThreadLocal threadLocale = new ThreadLocal();
	
	public static Locale currentLocale()
	{
		Locale locale = (Locale)threadLocale.get();
		if (locale == null)
		{
		  locale = Locale.getDefault();			
		}
		return locale;
	}
}
