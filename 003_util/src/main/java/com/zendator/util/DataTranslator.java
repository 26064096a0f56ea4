package com.zendator.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Conversions between INI values, strings and bytes.
 */
public class DataTranslator {

	public static boolean getBooleanForIniString(String iniString, boolean defaultValue) {
		if (iniString != null) {
			String value = iniString.trim();
			if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
				return true;
			}
			if (value.equalsIgnoreCase("N") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return defaultValue;
	}

	public static int getIntForIniString(String iniString, int defaultValue) {
		try {
			return Integer.parseInt(iniString.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLongForIniString(String iniString, long defaultValue) {
		try {
			return Long.parseLong(iniString.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** One byte per char (ISO-8859-1). */
	public static byte[] stringToBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Splits at every occurrence of the delimiter; empty parts are kept. */
	public static String[] stringSplit(String s, char delimiter) {
		return s.split(Pattern.quote(String.valueOf(delimiter)), -1);
	}

	/** String.indexOf over byte ranges: the first index of target in source at or after fromIndex, or -1. */
	public static int indexOf(byte[] source, int sourceOffset, int sourceCount,
			byte[] target, int targetOffset, int targetCount, int fromIndex) {
		if (fromIndex >= sourceCount) {
			return (targetCount == 0 ? sourceCount : -1);
		}
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		for (int i = fromIndex; i <= sourceCount - targetCount; i++) {
			int j = 0;
			while (j < targetCount && source[sourceOffset + i + j] == target[targetOffset + j]) {
				j++;
			}
			if (j == targetCount) {
				return i;
			}
		}
		return -1;
	}

	public static long getUnsignedLongForInt(int value) {
		return value & 0xFFFFFFFFL;
	}

	public static String getStringForBinary(byte[] data) {
		return getStringForBinary(data, 0, data.length);
	}

	/**
	 * Binary as text without whitespace or '=': the number of fill bytes (0-2), then the
	 * Base64 of the bytes filled with zeros to a multiple of three, 4*ceil(len/3)+1 chars.
	 */
	public static String getStringForBinary(byte[] data, int offset, int len) {
		int fill = (3 - len % 3) % 3;
		byte[] filled = new byte[len + fill];
		System.arraycopy(data, offset, filled, 0, len);
		return fill + Base64.getEncoder().encodeToString(filled);
	}

	/** The reverse of getStringForBinary; throws IllegalArgumentException on other text. */
	public static byte[] getBinaryForString(String s) {
		int fill = s.charAt(0) - '0';
		byte[] filled = Base64.getDecoder().decode(s.substring(1));
		if (fill < 0 || fill > 2 || fill > filled.length) {
			throw new IllegalArgumentException("Not a binary string");
		}
		byte[] data = new byte[filled.length - fill];
		System.arraycopy(filled, 0, data, 0, data.length);
		return data;
	}

	/** Turns both separators, '/' and '\', into this platform's. */
	public static String formatForPaths(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
}
