package com.zendator.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class RandomGuid
{
    private static SecureRandom secureRandom = new SecureRandom();

    private static Random random = new Random(secureRandom.nextLong());
    private static String id = null;

    private String guid = null;

    static
    {
        try
        {
            id = InetAddress.getLocalHost().toString();
        }
        catch (UnknownHostException e)
        {
            throw new RuntimeException(e);
        }
    }

    public RandomGuid()
    {
        getRandomGuid(false);
    }

    public RandomGuid(boolean secure)
    {
        getRandomGuid(secure);
    }

    /**
     * This is the central method for the class (takes care of all the setup and
     * formatting of the GUID).
     * 
     * @param secure
     *            set to true if high security is required. Default is false.
     * @return this new GUID
     */
    public String getRandomGuid(boolean secure)
    {
        MessageDigest digest = null;
        StringBuffer toBeDigested = new StringBuffer();

        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }

        // Mix the host address, the system time and a random value, and run
        // this information through a one-way hash.
        // This block adds the system time to the recipe
        long time = System.currentTimeMillis();

        // This block adds random info to the recipe
        // Init privateValue to prohibt unitialized analysis warning.
        long privateValue = 0;
        if (secure)
        {
            privateValue = secureRandom.nextLong();
        }
        else
        {
            privateValue = random.nextLong();
        }

        toBeDigested.append(id);
        toBeDigested.append(":");
        toBeDigested.append(Long.toString(time));
        toBeDigested.append(":");
        toBeDigested.append(Long.toString(privateValue));

        digest.update(toBeDigested.toString().getBytes());
        byte[] array = digest.digest();

        StringBuffer digestedBuffer = new StringBuffer();

        for (int counter = 0; counter < array.length; counter++)
        {
            int value = (int) array[counter] & 0xFF;
            if (value < 16)
            {
                // Pad each byte to two hex digits.
                digestedBuffer.append('0');
            }
            digestedBuffer.append(Integer.toHexString(value));
        }

        guid = digestedBuffer.toString();
        return toString();
    }

    /**
     * Converts the GUID to an upper-case string, split by dashes after the
     * 8th, 12th, 16th and 20th character.
     * 
     * @return the GUID string
     */
    public String toString()
    {
        String convertedString = guid.toUpperCase();

        StringBuffer result = new StringBuffer();
        result.append(convertedString.substring(0, 8));
        result.append("-");
        result.append(convertedString.substring(8, 12));
        result.append("-");
        result.append(convertedString.substring(12, 16));
        result.append("-");
        result.append(convertedString.substring(16, 20));
        result.append("-");
        result.append(convertedString.substring(20));

        return result.toString();
    }
}
