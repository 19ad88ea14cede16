package app.util;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

/**
 * Maps one object to another, ie: returns a different representation of some data.
 */
public interface Mapper {

	/**
	 * Perform the mapping.
	 * 
	 * @param value
	 *            Value to map.
	 */
	public Object apply(Object value) throws ExSyntaxError, ExInvalid;
}
