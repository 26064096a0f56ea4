package com.zendator.util;

/**
 * Helper functions for decrypting values and replacing placeholder
 * text such as '~THREADID', '~PREFIX', '~INSTANCE' and '~PID'.
 */
public class BuiltInFunctions
{
	private static final String SPACE = " ";

	private static final String THREAD_ID_TEXT = "~THREADID";

	private static final String PREFIX_TEXT = "~PREFIX";

	private static final String INSTANCE_TEXT = "~INSTANCE";

	private static final String PID_TEXT = "~PID";
	
	// Hold the instance name passed in.
	private static String _name = "";

    /**
     * Returns the platform ("PC" or "UNIX") followed by the text
     * passed in.
     *
     * @param text String the text to pass in.
     * @return String the platform followed by the text.
     */
    public static String getPlatForm(String text)
    {
        String retval = null;

        try
        {
            if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
            {
                retval = "PC " + text;
            }
            else
            {
                retval = "UNIX " + text;
            }
        }
        catch(SecurityException se)
        {
            se.printStackTrace();
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
        }

        return retval;
    }

            
	/**
 	* Returns the OS name followed by the text passed in.
 	*
 	* @param text String the text to pass in.
 	* @return String the OS name followed by the text.
 	*/
	public static String getOS(String text)
	{
  		String retval = null;

  		try
  		{
    		retval = System.getProperty("os.name") + " " + text;
  		}
  		catch(SecurityException se)
  		{
    		se.printStackTrace();
  		}
  		catch(NullPointerException npe)
  		{
    		npe.printStackTrace();
  		}

  		return retval;
	}
	
	/**
	 * This method will decrypt the requested value. If the value contains
	 * a space, only the part before the first space is decrypted and the
	 * rest is appended unchanged.
	 * 
	 * @param value
	 * @return Value decrypted.
	 */
	public static String getDecryptedValue(String value)
	{
		String retval = null;
		int index = 0;

		if ((index = value.indexOf(SPACE)) != -1)
        {
			retval = DataCrypt.decryptString(value.substring(0, index))
						+ (value.substring(index, value.length()));
		}
		else
		{
			retval = DataCrypt.decryptString(value);
		}

		return retval;
	}
	
	/**
	 * This method will replace any occurrence of the '~THREADID' with the
	 * name of the currently running thread, if found. If the result is not
	 * a valid string, it will return the passed in text.
	 * 
	 * 
	 * @param value
	 * @return Text with the thread name.
	 */
	public static String getThreadIDText(String value)
	{
		String retval = null;
		/* Get currently running threads name */
		String result = Thread.currentThread().getName();
		if(!Util.isValidString(result))
		{
			result = "";
		}	

		retval = Util.replace(value, THREAD_ID_TEXT, result);
		if(!Util.isValidString(retval))
		{
			retval = value;
		}

		return retval.trim();

	}	
	
	/**
	 * This method will replace any occurrence of the '~PREFIX' with the
	 * value of the 'watchdog.prefix' system property followed by a hyphen.
	 * If no prefix is set, it will replace it with an empty string.
	 * 
	 * @param value
	 * @return Text with the prefix.
	 */
	public static String getPrefixText(String value)
	{
		String retval		= null;
		String prefix		= null;
		String prefixValue	= null;

		/* Check if prefix is specified in the properties or not */
		prefix = System.getProperty("watchdog.prefix");
		if(!Util.isValidString(prefix))
		{
			prefixValue = "";
		}
		else
		{
			prefixValue = prefix + "-";
		}

		/* replace */
		retval = Util.replace(value, PREFIX_TEXT, prefixValue);
		if(!Util.isValidString(retval))
		{
			retval = value;
		}

		return retval.trim();
	}	

	/**
	 * This method will replace any occurrence of the '~INSTANCE' with the
	 * instance name set by setName, if any. If no name is set, it will
	 * replace it with an empty string.
	 *
	 *
	 * @param value
	 * @return Text with the instance name.
	 */
	public static String getInstanceText(String value)
	{
		String retval = null;

		String instanceName = _name;

		if(!Util.isValidString(instanceName))
		{
			instanceName = "";
		}
		/* replace */
		retval = Util.replace(value, INSTANCE_TEXT, instanceName);

		if(!Util.isValidString(retval))
		{
			retval = value;
		}

		return retval.trim();
	}

	/**
	 * This method will replace any occurrence of the '~PID' with the
	 * ID of the current process.
	 *
	 * @param value
	 * @return Text with the process ID.
	 */
	public static String getPIDText(String value)
	{
		String retval		= null;

		String pidText = String.valueOf(NativeExecer.getCurrentProcessID());
		if(!Util.isValidString(pidText))
		{
			pidText = "";
		}

		/* replace */
		retval = Util.replace(value, PID_TEXT, pidText);
		if(!Util.isValidString(retval))
		{
			retval = value;
		}

		return retval.trim();
	}

	/**
	 * The name must be set to pass this along. If the name text is not
	 * used, then the name does not need to be set.
	 *
	 * @param name The name of the instance.
	 */
	public static void setName(String name)
	{
		_name = name;
	}
}
