/*
 * Reversibly scrambles strings with a byte table and adds a checksum, so that decryption rejects
 * corrupted or wrongly keyed input. encryptString appends a checksum and a start value, mixes each
 * byte with two table entries chosen by the start value, and turns the buffer into text through
 * DataTranslator. decryptString reverses each step and verifies the checksum. getKEncrypt builds
 * the default table lazily from fixed text, and main offers both directions as a command-line tool
 * for a string or a file.
 */
package com.zendator.util;

public class DataCrypt {

	private static final String _kDefaultEncryptorText =
			"Ingredicnts: carbonated water, carmel color, aspartame "
			+ "(Nutrasweet brand), Phosphoric Acid, Potassium Benzoate (To "
			+ "Protect Taste), natural flavers, citric acid, caffeine. "
			+ "Canned under the authority of the Coca-Cola Company, Atlanta, "
			+ "GA.**Always Coca-Cola**";
	
	private static byte[] _kDefaultEncryptor = null;
	
	private static final int INTSIZE	= 4;
	private static final int BYTESIZE	= 1;
	private static final String UNENCRYPT_FLAG	= "-u";
	private static final String FILE_FLAG		= "-i";
	
	private static boolean _isEncrypting	= true;
	private static boolean _isStringMode	= true;
	private static String _data;
	
	public static void main(String args[]) {
		if(args.length == 0) {
			System.out.println("Usage: com.zendator.util.DataCrypt [-u]"
				+ " string\n or com.zendator.util.DataCrypt [-u] -i"
				+ " filename\n-u means unencrypt the string or file");
			return;
		}
			
		// Flags may appear in any order; every other argument overwrites _data, so the last one
		// wins.
		for(int a = 0; a < args.length; a++) {
			if(args[a].equalsIgnoreCase(UNENCRYPT_FLAG)) {
				_isEncrypting = false;
			} else if(args[a].equalsIgnoreCase(FILE_FLAG)) {
				_isStringMode = false;
			} else {
				_data = args[a];
			}
		}
		
		
		try {
			String s = null;
			if(_isStringMode) {
				s = _data;
			} else {
				byte[] dataBuffer = null;
				dataBuffer = Util.getBinaryFromFile(_data);
				s = new String(dataBuffer, "8859_1");
			}
				
			if(s == null && !_isStringMode) {
				System.out.println("Warning - '" + _data + "' is not a valid file.");
				System.exit(0);
			}
				
			String responseStr = null;
			if(_isEncrypting) {
				responseStr = encryptString(s);
			} else {
				responseStr = decryptString(s);
			}
			
			if(_isStringMode) {
				System.out.println("" + (_isEncrypting ? "Encrypted" : "Unencrypted")
					+ " string (" + responseStr + ")");
			} else {
				byte[] dataBuffer = null;
				dataBuffer = responseStr.getBytes("8859_1");
				// In file mode the result overwrites the input file in place.
				Util.putBinaryToFile(dataBuffer, _data);
			}
		} catch(Exception e) {
			System.out.println("We had a problem processing.");
			e.printStackTrace();
		}
	}

	/**
	 * Reads four bytes big-endian, unlike getIntFromBuf, which is little-endian; only the checksum
	 * reads bytes in this order.
	 */
	private static long NUXILong(byte[] buf, int offset) {
		return (long)(((buf[offset + 3] & 0xff) | 
			((buf[offset + 2] & 0xff) << 8) | 
			((buf[offset + 1] & 0xff) << 16) | 
			((buf[offset + 0] & 0xff) << 24)));
	}
	
	private static int getIntFromBuf(byte[] buf, int offset) {
		return ((buf[offset + 0] & 0xff) | 
			((buf[offset + 1] & 0xff) << 8) |
			((buf[offset + 2] & 0xff) << 16) |
			((buf[offset + 3] & 0xff) << 24));
	}
	
	private static void setIntToBuf(int intValue, byte[] buf, int offset) {
		buf[offset + 0] = (byte)(intValue & 0xff);
		buf[offset + 1] = (byte)((intValue & 0xff00) >> 8);
		buf[offset + 2] = (byte)((intValue & 0xff0000) >> 16);
		// The byte cast keeps only the low eight bits, so the sign of the shift result does not
		// matter; the layout is little-endian, matching getIntFromBuf.
		buf[offset + 3] = (byte)((intValue & 0xff000000) >> 24);
	}
	
	private static int checksumBuffer(byte[] buf) {
		return checksumBuffer(buf, buf.length);
	}
	
	/**
	 * XORs whole 4-byte words, then any leftover bytes, each mixed with its offset; for 5 bytes
	 * that is the word at offset 0 XOR 0, then the byte at offset 4 XOR 4.
	 */
	private static int checksumBuffer(byte[] buf, int lengthOfBuf) {
		int checksum = 0;
		int numOfLongs = lengthOfBuf / INTSIZE;
		int numOfBytes = lengthOfBuf % INTSIZE;
		int offset = 0;
	
		for(int a = 0; a < numOfLongs; a++) {
			checksum = (int)(checksum ^ NUXILong(buf, offset)) ^ offset;
			offset += INTSIZE;
		}
		
		for(int a = 0; a < numOfBytes; a++) {
			checksum = checksum ^ (buf[offset] & 0xff) ^ offset;
			offset += BYTESIZE;
		}
		
		return checksum;
	}
	
	public static String encryptString(String s) {
		return encryptString(s, getKEncrypt(), -1);
	}
	
	public static String encryptString(String s, byte[] encryptor) {
		return encryptString(s, encryptor, -1);
	}
	
	public static String encryptString(String s, int key) {
		return encryptString(s, getKEncrypt(), key);
	}
	
	public static String encryptString(String s, byte[] encryptor, int key) {
		byte[] dataBuffer = null;
		byte[] byteBuffer = null;
		
		try {
			dataBuffer = DataTranslator.stringToBytes(s);
			
			int newChecksum = checksumBuffer(dataBuffer);
			// After this step the buffer holds the data, a 4-byte checksum, and 4 more bytes that
			// later receive the start value.
			byteBuffer = new byte[dataBuffer.length + 8];
			System.arraycopy(dataBuffer, 0, byteBuffer, 0, dataBuffer.length);
			setIntToBuf(newChecksum, byteBuffer, dataBuffer.length);
			dataBuffer = byteBuffer;
			
			// A key of -1 means the checksum is used instead, so -1 itself can never be chosen as
			// an explicit start value.
			int intEncryptionStart = (key == -1) ? newChecksum : key;
			long longEncryptionStart = DataTranslator.getUnsignedLongForInt(intEncryptionStart);
			
			int indexOfValue = (int) (longEncryptionStart % 128L);
			int indexOfKey = (int) (longEncryptionStart % 127L);
			
			// Data and checksum are scrambled; the trailing start value stays plain.
			for(int a = 0; a < dataBuffer.length - 4; a++) {
				// For a start value of 300, indexOfKey is 46 and indexOfValue is 44, so byte 0
				// uses table entries 174 and 44. Indices reach 254, so the table must hold at
				// least 255 bytes, or the call ends in the catch and returns null.
				int keyIndex = 128 + (indexOfKey + a) % 127;
				int addValIndex = (indexOfValue + a) % 128;
				byte keyValue = encryptor[keyIndex];
				byte addValue = encryptor[addValIndex];
				dataBuffer[a] = (byte)( ( (dataBuffer[a] + keyValue) ^ addValue));
			}
			setIntToBuf(intEncryptionStart, dataBuffer, dataBuffer.length - 4);
			
			s = DataTranslator.getStringForBinary(dataBuffer);
		} catch(Exception e) {
			//Bad Failure
			s = null;	
		}	
		
		return s;
	}
	
	public static String decryptString(String s) {
		return decryptString(s, getKEncrypt());
	}
	
	public static String decryptString(String s, byte[] encryptor) {
		byte[] dataBuffer = null;
	
		try {
			dataBuffer = DataTranslator.getBinaryForString(s);
			
			long longEncryptionStart = DataTranslator.getUnsignedLongForInt(getIntFromBuf(dataBuffer, dataBuffer.length - 4));

			int indexOfValue = (int) (longEncryptionStart % 128L);
			int indexOfKey = (int) (longEncryptionStart % 127L);

			for(int a = 0; a < dataBuffer.length - 4; a++) {
				int keyIndex = 128 + (indexOfKey + a) % 127;
				int addValIndex = (indexOfValue + a) % 128;
				byte keyValue = encryptor[keyIndex];
				byte addValue = encryptor[addValIndex];
				// Applying XOR and then subtracting undoes the add-then-XOR of encryptString,
				// modulo 256.
				dataBuffer[a] = (byte)( ( ( (dataBuffer[a] ^ addValue) - keyValue)));
			}
			
			int oldchecksum = getIntFromBuf(dataBuffer, dataBuffer.length - 8);
			int newChecksum = checksumBuffer(dataBuffer, dataBuffer.length - 8);
			
			// A mismatch means a wrong table, damaged text or input that is not DataCrypt output;
			// isType treats this null as a failed match.
			if(oldchecksum != newChecksum)
			{
				return null;
			}
			
			s = new String(dataBuffer, 0, dataBuffer.length - 8, "ISO8859_1");
		} catch(Exception e) {
			//Bad Failure
			s = null;	
		}	
			
		return s;
	}
	
	/**
	 * Synchronized so the table is built once; if building fails it stays null, and every call
	 * that uses it ends in the catch and returns null.
	 */
	private static synchronized byte[] getKEncrypt() {
		if(_kDefaultEncryptor == null) {
			try {
				_kDefaultEncryptor = DataTranslator.stringToBytes(_kDefaultEncryptorText);
			} catch(Exception e) {}
		}
		
		return _kDefaultEncryptor;
	}
}
