/*
 * Works the same way as the AES encryptor but with DES in CBC mode, an 8-byte key and an 8-byte
 * random IV per call. encrypt writes the DataCrypt-wrapped reversed ID, then the wrapped reversed
 * IV, then the DES ciphertext. decrypt recovers the IV and the payload from that header through
 * getIV and getData.
 */
package com.zendator.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESEncryptor extends AbstractEncryptor implements Encryptor {
	
	private static byte[] DEFAULT_KEY = null;
	private static int KEY_BYTES_LENGTH = 8;
	private static int IV_BYTES_LENGTH = 8;
	/**
	 * getIV and getData cut the header at these exact lengths, so they must match what encryptIV
	 * and encryptID return for an 8-byte IV and this ID.
	 */
	private static int IV_ENCRYPTED_BYTES_LENGTH = 25;
	private static int ID_ENCRYPTED_BYTES_LENGTH = 173;
	private static String ID = "98fd9-f899c-3c431-79d90-8fa4d-91c4d-8b17a-d7ca5-57794-1639b-f2979-f57a4-c5bbc-46ed9-5112d-f427d-a3a89-d06dc-02fb2-3387d";

	private static char[] cKey = {
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00
	};

	static {
		try {
			DEFAULT_KEY = new String(cKey).getBytes("8859_1");
		} catch (Exception e) {
			DEFAULT_KEY = new String(cKey).getBytes();
		}
	}
	
	public DESEncryptor(byte[] key) throws Exception {
		super(key);
		init(KEY_BYTES_LENGTH, IV_ENCRYPTED_BYTES_LENGTH, ID_ENCRYPTED_BYTES_LENGTH, ID, DEFAULT_KEY);
	}
	
	public DESEncryptor() throws Exception {
		super(DEFAULT_KEY);
		init(KEY_BYTES_LENGTH, IV_ENCRYPTED_BYTES_LENGTH, ID_ENCRYPTED_BYTES_LENGTH, ID, DEFAULT_KEY);
	}
	
	public byte[] encrypt(byte[] data) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			byte[] iv = getRandomBytes(IV_BYTES_LENGTH);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			byte[] encryptedIv = encryptIV(iv);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			// PKCS5 padding always adds bytes, so even empty data becomes one 8-byte block and
			// decrypt always finds a payload after the header.
			byte[] encrypted = cipher.doFinal(data);
			byte[] encryptedID = encryptID();
			byte[] ret = new byte[encrypted.length + encryptedIv.length + encryptedID.length];
			System.arraycopy(encryptedID, 0, ret, 0, encryptedID.length);
			System.arraycopy(encryptedIv, 0, ret, encryptedID.length, encryptedIv.length);
			System.arraycopy(encrypted, 0, ret, encryptedID.length + encryptedIv.length, encrypted.length);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public byte[] decrypt(byte[] encrypted) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			byte[] iv = getIV(encrypted);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			byte[] data = getData(encrypted);
			// A null payload from getData makes doFinal throw, so the method prints the trace and
			// returns null.
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
