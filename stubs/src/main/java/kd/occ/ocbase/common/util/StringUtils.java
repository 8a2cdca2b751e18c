/*
 * Replacement of the base library's StringUtils, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * String helpers.
 */
public class StringUtils {

	/** Whether the text is null or has no characters. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Whether the text has at least one character. */
	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	/** Whether the text is null, empty or only blanks. */
	public static boolean isNull(String text) {
		return text == null || text.trim().isEmpty();
	}

	/** Whether the text has a character other than blanks. */
	public static boolean isNotNull(String text) {
		return !isNull(text);
	}

	/**
	 * The elements' text joined with a separator, for example "1,2,3".
	 *
	 * @param separator the separator
	 * @param values    the elements
	 * @return the joined text
	 */
	public static String join(String separator, Collection<?> values) {
		return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/**
	 * The parts' text joined with a separator, for example "12.34" for 12 and 34 with ".".
	 *
	 * @param separator the separator
	 * @param parts     the parts
	 * @return the joined text
	 */
	public static String join(String separator, Object... parts) {
		return join(separator, Arrays.asList(parts));
	}
}
