/*
 * Checks DataCrypt string encryption, the AES and DES encryptors and the unique-string generator
 * through round trips, tamper and type checks, and format matching.
 */
package com.zendator.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CryptTest {

	@Test
	public void dataCryptRoundTripAndChecksum() {
		String plain = "secret value \u00e9 with spaces";
		String encrypted = DataCrypt.encryptString(plain);
		assertFalse(encrypted.contains(" "));
		assertEquals(plain, DataCrypt.decryptString(encrypted));

		char[] altered = encrypted.toCharArray();
		// Changing the character at index 3 to a different letter must make decryptString reject
		// the text and return null.
		altered[3] = (altered[3] == 'A') ? 'B' : 'A';
		assertNull(DataCrypt.decryptString(new String(altered)));
	}

	@Test
	public void encryptorsRoundTripAndKnowTheirOwnOutput() throws Exception {
		// The byte cast wraps 0..299 into 0..255 then 0..43, so every byte value appears.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Encryptor aes = new AESEncryptor();
		Encryptor des = new DESEncryptor();
		byte[] aesOut = aes.encrypt(data);
		byte[] desOut = des.encrypt(data);

		assertTrue(Arrays.equals(data, aes.decrypt(aesOut)));
		assertTrue(Arrays.equals(data, des.decrypt(desOut)));
		assertTrue(aes.isType(aesOut));
		assertTrue(des.isType(desOut));
		// Each isType must reject the other cipher's output.
		assertFalse(aes.isType(desOut));
		assertFalse(des.isType(aesOut));
	}

	@Test
	public void uniqueStringsDifferInGuidForm() {
		UniqueStringGenerator generator = new UniqueStringGenerator();
		String first = generator.generateUniqueString(100);
		String second = generator.generateUniqueString(100);
		// Uppercase hex GUID form of 8+4+4+4+12 digits and four dashes, 36 characters, even though
		// 100 is passed.
		String form = "[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}";
		assertTrue(first, first.matches(form));
		assertTrue(second.matches(form));
		assertNotEquals(first, second);
		String prefixed = generator.generateUniqueString(32, "DOC");
		assertTrue(prefixed, prefixed.startsWith("DOC") && prefixed.length() == 32);
	}
}
