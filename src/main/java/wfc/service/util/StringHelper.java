/*
 * Literal (non-regex) replacement and left padding of numbers.
 */
package wfc.service.util;

/** 字符串操作. */
public class StringHelper {
	/** 按原文（非正则）替换全部 */
	public static String replaceAll(String source, String key1, String key2) {
		return source.replace(key1, key2);
	}

	/** 左侧补 c 到 length 长 */
	public static String toDefiniteLengthString(long value, int length, char c) {
		StringBuffer sb = new StringBuffer(String.valueOf(value));
		// Pads only up to length: 42 with length 5 and '0' gives 00042, while 123456 with length 3
		// stays as is.
		while (sb.length() < length) {
			sb.insert(0, c);
		}
		return sb.toString();
	}
}
