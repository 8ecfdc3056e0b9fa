package salt.serialization;

import java.util.HashMap;
import java.util.Map;

/**
 * This class should be used for String operations of all XML specific data.
 * 
 */
public class XmlUtils {

	private static final String[][] XML_ESCAPE = { { "\"", "&quot;" }, { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" }, { "'", "&apos;" } };

	private static final Iterable<Integer> getUnicodeIterable(String data) {
		return new CodePointIterable(data);
	}

	private static final int[] getCodepointsFromString(String data) {
		int[] result = new int[data.codePointCount(0, data.length())];
		int i = 0;
		for (Integer codePoint : getUnicodeIterable(data)) {
			result[i] = codePoint;
			i++;
		}
		return result;
	}

	private static final <T> Map<T, T> mapFromArray(T[][] t) {
		Map<T, T> items = new HashMap<>();
		for (T[] ta : t) {
			if (ta.length == 2) {
				items.put(ta[0], ta[1]);
			}
		}
		return items;
	}

	private static final <T> Map<T, T> mapFromArrayInverted(T[][] t) {
		Map<T, T> items = new HashMap<>();
		for (T[] ta : t) {
			if (ta.length == 2) {
				items.put(ta[1], ta[0]);
			}
		}
		return items;
	}

	/**
	 * Replaces every occurrence of a key of the table in the data by its value, trying the longest keys first.
	 * 
	 */
	private static final String translate(String data, Map<String, String> table) {
		String result;
		// Null input yields null instead of an exception.
		if (data != null) {
			StringBuilder builder = new StringBuilder(data.length() * 2);
			int min = Integer.MAX_VALUE, max = 0;
			for (String s : table.keySet()) {
				if (s.length() > max) {
					max = s.length();
				}
				if (s.length() < min) {
					min = s.length();
				}
			}
			// An empty key or an empty table (min stays Integer.MAX_VALUE, max 0) is rejected,
			// since an empty key would match without consuming input.
			if (min == 0 || max < min) {
				throw new IllegalArgumentException();
			}
			int[] codepoints = getCodepointsFromString(data);
			for (int i = 0; i < codepoints.length;) {
				int j = 0;
				// Keys are tried longest first, counted in code points, and output is never
				// rescanned, so unescaping "&amp;lt;" gives "&lt;" and escaping never doubles an
				// "&".
				for (j = Math.min(max, codepoints.length - i); j >= min; --j) {
					String replacement = table.get(new String(codepoints, i, j));
					if (replacement != null) {
						builder.append(replacement);
						i += j;
						break;
					}
				}
				// No key matched here: copy one code point unchanged, keeping surrogate pairs
				// whole.
				if (j < min) {
					builder.appendCodePoint(codepoints[i]);
					++i;
				}
			}
			result = builder.toString();
		} else {
			result = null;
		}
		return result;
	}

	public static final String escapeXML(String data) {
		Map<String, String> escapes = mapFromArray(XML_ESCAPE);
		return translate(data, escapes);
	}

	public static final String unescapeXML(String data) {
		Map<String, String> escapes = mapFromArrayInverted(XML_ESCAPE);
		return translate(data, escapes);
	}
}
