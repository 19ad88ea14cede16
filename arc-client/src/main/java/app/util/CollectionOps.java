package app.util;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for performing operations on collections.
 */
public class CollectionOps {

	/**
	 * Map a collection of values, returning a list of the results obtained from the mapper. Note that
	 * if the mapper returns null for a value, that value will not be included in the resulting list.
	 * 
	 * @param values
	 *            Values to be mapped.
	 * @param mapper
	 *            Mapper to use.
	 */
	public static List map(Collection values, Mapper mapper) throws ExSyntaxError, ExInvalid {
		return mapList(values, mapper);
	}

	/**
	 * Map a collection of values, returning a list of the results obtained from the mapper. Note that
	 * if the mapper returns null for a value, that value will not be included in the resulting list.
	 * 
	 * @param values
	 *            Values to be mapped.
	 * @param mapper
	 *            Mapper to use.
	 */
	public static List mapList(Collection values, Mapper mapper) throws ExSyntaxError, ExInvalid {
		if (CollectionTests.isEmpty(values)) {
			// Empty or null input gives null, not an empty list.
			return null;
		}
		List list = new ArrayList(values.size());
		mapInto(values, mapper, list);
		return list;
	}

	/**
	 * 
	 * Map a collection of values, wreturning a list of the results obtained from the mapper. Note
	 * that if the mapper returns null for a value, that value will not be included in the resulting
	 * list.
	 * 
	 * @param values
	 *            Values to be mapped.
	 * @param mapper
	 *            Mapper to use.
	 * @param target
	 *            Collection into which mapped values should be stored.
	 */
	public static void mapInto(Collection values, Mapper mapper, Collection target) throws ExSyntaxError, ExInvalid {
		Iterator it = values.iterator();
		while (it.hasNext()) {
			Object value = it.next();
			// Mapper failures propagate and leave target holding what was added before the
			// failure.
			Object ret = mapper.apply(value);
			if (ret != null) {
				target.add(ret);
			}
		}
	}

	/**
	 * Filter a collection of items and return a list of the filtered items.
	 * 
	 * @param values
	 *            Values to filter.
	 * @param filter
	 *            Filter to apply.
	 */
	public static List filter(Collection values, Predicate filter) {
		if (CollectionTests.isEmpty(values)) {
			// Null or empty input gives null.
			return null;
		}
		// Starts at half size; the list grows if more items pass.
		List list = new ArrayList(values.size() / 2);
		Iterator it = values.iterator();
		while (it.hasNext()) {
			Object value = it.next();
			if (filter.test(value)) {
				list.add(value);
			}
		}
		return list;
	}

}
