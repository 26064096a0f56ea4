/*
 * Reversible byte cipher that can also recognise data it produced itself.
 */
package com.zendator.util;

public interface Encryptor {

	public byte[] encrypt(byte[] data);

	public byte[] decrypt(byte[] encrypted);

	public boolean isType(byte[] data);
}
