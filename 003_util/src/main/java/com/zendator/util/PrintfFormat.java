package com.zendator.util;

/**
 * C printf formatting: the C length modifiers (h, l, L) are dropped, the rest is
 * java.util.Formatter's.
 */
public class PrintfFormat {

	private final String _format;

	public PrintfFormat(String format) {
		_format = format.replaceAll("(%[-#+ 0-9.]*)[hlL]+([a-zA-Z])", "$1$2");
	}

	public String sprintf(Object[] args) {
		return String.format(_format, args);
	}
}
