package com.zendator.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDESEncryptor extends AbstractEncryptor implements Encryptor
{
    private static byte[] DEFAULT_KEY = null;

    //lenth of key (decrypted) in bytes: 24 * 8 = 192
    private static int KEY_BYTES_LENGTH = 24;

    //length of IV (decrypted) in bytes: 64 / 8
    private static int IV_BYTES_LENGTH = 8;

    //length of IV (encrypted) in bytes
    private static int IV_ENCRYPTED_BYTES_LENGTH = 25;

    //length of ID (encrypted) in bytes
    private static int ID_ENCRYPTED_BYTES_LENGTH = 173;

    private static String ID = "";

    private static char[] keyChars =
        {
        };

    static
    {
        try
        {
            DEFAULT_KEY = new String(keyChars).getBytes("8859_1");
        }
        catch (Exception e)
        {
            DEFAULT_KEY = new String(keyChars).getBytes();
        }
    }

    public TripleDESEncryptor(byte[] key)
    throws Exception
    {
        super(key);

        init(
            KEY_BYTES_LENGTH, 
            IV_ENCRYPTED_BYTES_LENGTH, 
            ID_ENCRYPTED_BYTES_LENGTH, 
            ID, 
            DEFAULT_KEY);
    }

    public TripleDESEncryptor()
    throws Exception
    {
        super(DEFAULT_KEY);

        init(
            KEY_BYTES_LENGTH, 
            IV_ENCRYPTED_BYTES_LENGTH, 
            ID_ENCRYPTED_BYTES_LENGTH, 
            ID, 
            DEFAULT_KEY);
    }

    /*
     * 1. generate a random IV
     * 2. encrypt the IV
     * 3. encrypt the data with the IV + key
     * 4. return the encrypted ID, then the encrypted IV, then the encrypted data
     */
    public byte[] encrypt(byte[] data)
    {
        byte[] cipherText = null;

        try
        {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            byte[] iv = getRandomBytes(IV_BYTES_LENGTH);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            byte[] eIV = encryptIV(iv);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            byte[] eData = cipher.doFinal(data);
            byte[] eID = encryptID();

            //Prepend the IV and ID
            byte[] eDataIV = new byte[eData.length + eIV.length + eID.length];
            System.arraycopy(eID, 0, eDataIV, 0, eID.length);
            System.arraycopy(eIV, 0, eDataIV, eID.length, eIV.length);
            System.arraycopy(eData, 0, eDataIV, eID.length + eIV.length, eData.length);

            cipherText = eDataIV;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return cipherText;
    }

    public byte[] decrypt(byte[] cipherText)
    {
        byte[] plainText = null;

        try
        {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            //IV is at ID_ENCRYPTED_BYTES_LENGTH position in the encrypted text.
            byte[] iv = getIV(cipherText);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            byte[] encryptedData = getData(cipherText);

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            plainText = cipher.doFinal(encryptedData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return plainText;
    }
}
