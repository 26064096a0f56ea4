/*
 * Declares string encryption and decryption, plus creating or removing a key at a path, each free
 * to throw any exception.
 */
package com.zendator.util;

public interface SecurityObject
{
    public String encryptString(
        String rawString)
        throws Exception;

    public String decryptString(
        String encryptedString)
        throws Exception;
    
    public int generateKey(
        String path)
        throws Exception;
    
    public int removeKey(
        String path)
        throws Exception;
}
