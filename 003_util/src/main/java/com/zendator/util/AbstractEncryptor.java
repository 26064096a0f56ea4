/*
 * Holds the key and header layout shared by the AES and DES encryptors. Subclasses pass a key to
 * the constructor and then call init with their lengths, ID and default key. Until init runs, the
 * header lengths are zero and the ID is null. The helpers reverse the IV and class ID and wrap
 * them in DataCrypt text encoding. They also slice an encrypted blob into ID block, IV block and
 * payload by those fixed lengths.
 */
package com.zendator.util;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;

public abstract class AbstractEncryptor {

	protected byte[] key = null;
	protected byte[] defaultKey = null;
	protected int keyBytesLen = 0;
	protected int ivEncryptedBytesLen = 0;
	protected int idEncryptedBytesLen = 0;
	protected String id = null;
	
	public AbstractEncryptor(byte[] key) {
		this.key = key;
	}
	
	/**
	 * Decrypts the first idEncryptedBytesLen bytes with DataCrypt and accepts the blob only if
	 * that text, reversed, equals this class's ID. Null or short input gives false, and so does a
	 * failed DataCrypt checksum.
	 */
	public boolean isType(byte[] data) {
		if(data != null && data.length >= idEncryptedBytesLen) {
			byte[] idEncrypted = new byte[idEncryptedBytesLen];
			System.arraycopy(data, 0, idEncrypted, 0, idEncryptedBytesLen);
			String encryptedID = null;
			
			try {
				encryptedID = new String(idEncrypted, "ISO8859_1");
			} catch (UnsupportedEncodingException uee) {
				encryptedID = new String(idEncrypted);
			}
			
			if(encryptedID == null) {
				return false;
			}
			String decryptedID = DataCrypt.decryptString(encryptedID);
			
			if(decryptedID == null) {
				return false;
			}
			if(!reverse(decryptedID).equals(this.id)) {
				return false;
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Returns null both when no key is set and when the key's first defaultKey.length bytes match
	 * the default key, so only a non-default key is handed out.
	 */
	public byte[] getKey() {
		if(key == null) {
			return key;
		}
		boolean isDefault = true;
		for(int i = 0; i < defaultKey.length; i++) {
			if(defaultKey[i] != key[i]) {
				isDefault = false;
				break;
			}
		}
		return isDefault ? null : key;
	}
	
	protected void init(int keyBytesLen, int ivEncryptedBytesLen, int idEncryptedBytesLen, String id, byte[] defaultKey) {
		this.keyBytesLen = keyBytesLen;
		this.ivEncryptedBytesLen = ivEncryptedBytesLen;
		this.idEncryptedBytesLen = idEncryptedBytesLen;
		this.id = id;
		this.defaultKey = defaultKey;
		// A random key of keyBytesLen bytes is made only when the constructor got null; a
		// passed-in key or the default key is kept as is.
		if(key == null) {
			key = getRandomBytes(keyBytesLen);
		}
	}
	
	protected byte[] getRandomBytes(int length) {
		StringBuffer keyStr = new StringBuffer(256);
		Random r = new SecureRandom();
		for(int i = 0; i < length; i++) {
			// Each char is 0 to 255, so ISO-8859-1 encodes it as exactly one byte and the result
			// has length bytes.
			keyStr.append((char)r.nextInt(256));
		}
		
		try {
			return keyStr.toString().getBytes("ISO8859_1");
		} catch (UnsupportedEncodingException uee) {
			return keyStr.toString().getBytes();
		}
	}
	
	/**
	 * Reverses character order, for example "abc" becomes "cba"; encryptID and encryptIV reverse
	 * before encrypting, and isType and decryptIV reverse after decrypting, so each pair undoes
	 * the other.
	 */
	protected String reverse(String s) {
		int i = s.length() - 1;
		StringBuffer reversedStr = new StringBuffer(i);
		while(i>=0) {
			reversedStr.append(s.charAt(i--));
		}
		return reversedStr.toString();
	}
	
	protected byte[] encryptID() {
		String encryptedID = DataCrypt.encryptString(reverse(id));
		try {
			return encryptedID.getBytes("ISO8859_1");
		} catch (UnsupportedEncodingException uee) {
			return encryptedID.getBytes();
		}
	}
	
	protected byte[] getIV(byte[] data) {
		if(data == null || data.length < (idEncryptedBytesLen + ivEncryptedBytesLen)) {
			return null;
		}
		
		byte[] iv = new byte[ivEncryptedBytesLen];
		System.arraycopy(data, idEncryptedBytesLen, iv, 0, ivEncryptedBytesLen);
		return decryptIV(iv);
	}
	
	protected byte[] encryptIV(byte[] iv) {
		String ivStr = null;
		
		try {
			ivStr = new String(iv, "ISO8859_1");
		} catch (UnsupportedEncodingException uee) {
			ivStr = new String(iv);
		}
		
		String encryptedIV = DataCrypt.encryptString(reverse(ivStr));
		
		try {
			return encryptedIV.getBytes("ISO8859_1");
		} catch (UnsupportedEncodingException uee) {
			return encryptedIV.getBytes();
		}
	}
	
	protected byte[] decryptIV(byte[] encryptedIV) {
		String encryptedIVStr = null;
		String decryptedIVStr = null;
		
		try {
			encryptedIVStr = new String(encryptedIV, "ISO8859_1");
		} catch (UnsupportedEncodingException uee) {
			encryptedIVStr = new String(encryptedIV);
		}
		
		decryptedIVStr = reverse(DataCrypt.decryptString(encryptedIVStr));
		
		try {
			return decryptedIVStr.getBytes("ISO8859_1");
		} catch (UnsupportedEncodingException uee) {
			return decryptedIVStr.getBytes();
		}
	}
	
	protected byte[] getData(byte[] data) {
		if(data == null) {
			return null;
		}
		
		int encryptedIdAndIvLen = idEncryptedBytesLen + ivEncryptedBytesLen;
		int dataLen = data.length - encryptedIdAndIvLen;
		
		// A blob that holds only the header, or less, has no payload and gives null.
		if(dataLen <= 0) {
			return null;
		}
		
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, encryptedIdAndIvLen, ret, 0, dataLen);
		return ret;
	}
}
