/*
 * Builds strings from a fresh non-secure random GUID, optionally prefixed, then cut to a maximum
 * length.
 */
package com.zendator.util;

public class UniqueStringGenerator
{
    private RandomGuid _random = new RandomGuid();

    public UniqueStringGenerator()
    {
    }

    /**
     * The random seed is ignored.
     * 
     * @param randomSeed unused
     */
    public UniqueStringGenerator(long randomSeed)
    {
    }

    public String generateUniqueString(int maxLength)
    {
        return generateUniqueString(maxLength,
            null);
    }

    /**
     * The prefix is inserted before truncation, so it counts toward maxLength. With maxLength 10
     * and prepend "ab", the result is "ab" plus the first 8 GUID characters.
     */
    public String generateUniqueString(int maxLength, String prepend)
    {
        StringBuffer uniqueString = new StringBuffer(_random.getRandomGuid(false));

        if (prepend != null)
        {
            uniqueString.insert(0, prepend);
        }

        if (uniqueString.length() > maxLength)
        {
            uniqueString.setLength(maxLength);
        }

        return uniqueString.toString();
    }
}
