package com.zendator.messaging.data.marshaller;

/**
 * Base64 for the marshallers, handed on to java.util.Base64.
 */
class Base64 {

	/** @param lineSep break the output into MIME lines of 76 characters */
	static byte[] encodeToByte(byte[] data, boolean lineSep) {
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
	}

	static String encodeToString(byte[] data, boolean lineSep) {
		return new String(encodeToByte(data, lineSep), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** Line breaks and other characters outside the alphabet are skipped. */
	static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
