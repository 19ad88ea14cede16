package arc;

import app.util.StringUtils;

import java.util.List;

/**
 * String helpers: those of StringUtils, plus the ones below.
 */
public class StringUtil extends StringUtils
{
	/**
	 * True when the string holds at least one non-whitespace character.
	 */
	public static boolean hasText(String str)
	{
		// A string of whitespace only counts as having no text.
		return str != null && str.trim().length() > 0;
	}

	/**
	 * The values separated by ", "; null for a null or empty list.
	 */
	public static String join(List values)
	{
		// Only a null list is handled here; an empty list goes to the inherited join.
		if (values == null)
			return null;
		return join(values.iterator(), ", ");
	}
}
