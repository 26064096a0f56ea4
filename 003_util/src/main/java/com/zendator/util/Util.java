package com.zendator.util;

import com.zendator.util.config.ConfigEntry;
import com.zendator.util.config.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Category;

/**
 * General Utilities
**/
public class Util 
{
  /************************************************************************* 
   * Variables Declarations                                                *
   *************************************************************************/  	
  private static String traceFile="trace";
  /**
   * Cache of parsed Configuration objects, keyed by the exact path string passed to getConfigFor.
   * It is read and written only inside that synchronized method.
   */
  private static Map    configs  =new HashMap();
  /**
   * Held as Object and cast at each use. It stays null when log4j could not be loaded while this
   * class was initialised.
   */
  private static Object _cat     =null;
  
  /** Log4j INFO level. */
  public final static int INFO_LEVEL = 1;

  /** Log4j WARN level. */
  public final static int WARN_LEVEL = 2;

  /** Log4j DEBUG level. */
  public final static int DEBUG_LEVEL = 3;
  
  /** Log4j ERROR level. */
  public final static int ERROR_LEVEL = 4;
  
  /*********************************************************************** 
   * Operating System Specific Handling                                  *
   ***********************************************************************/
  private static boolean isWindows = false;
 
  /************************************************************************
   * Function Declarations                                                *
   ************************************************************************/

  
  static
  {
	// Sets the Windows flag that getFilePath uses. Any os.name starting with "win", in any case,
	// counts.
	if (System.getProperty("os.name").toLowerCase().startsWith("win"))
        isWindows = true;

    // The logger is created only when both log4j classes can be loaded; otherwise _cat stays null
    // and log4jTrace does nothing. findClassEx returns null instead of throwing, so a missing
    // log4j does not stop this class from initialising.
    if (findClassEx("org.apache.log4j.Category")                 != null &&
        findClassEx("org.apache.log4j.xml.DOMConfigurator")      != null )
    {
      _cat = Category.getInstance(Util.class.getName());
    }
  }

  /** 
   * Replaces all occurances of a search string in the specified buffer with
   * the replacement string.
   * @param buffer - The string to process.
   * @param searchString - The string to replace.
   * @param replaceString - The replacement string.
   * @return buffer - A modified string.
  **/
  public static String replace( String buffer ,
				String searchString ,
				String replaceString )
  {
    String methodName = "replace():  ";
    StringBuffer temp = new StringBuffer(512);
    try
    {
      // A null or whitespace-only buffer or search string, or a null replacement, returns the
      // buffer unchanged. An empty replacement is allowed and deletes each match.
      if ( buffer == null          || buffer.trim().length() <= 0
	   || searchString == null || searchString.trim().length() <= 0
	   || replaceString == null ) 
      {
	return buffer;
      }      

      int start = buffer.indexOf(searchString);
      
      if ( start == -1 )
      {
	return buffer;
      }
      
      int sslen = searchString.length();
      
      char[] bar = buffer.toCharArray();
	
      int end = 0;

      // Matches are found left to right and never overlap: replacing "aa" with "b" in "aaa" gives
      // "ba".
      while ( start != -1 )
      {
	temp.append(bar, end, start-end);
	temp.append(replaceString);
	end = start + sslen;
	start = buffer.indexOf(searchString,end);
      }
      // Copy the text after the last match.
      temp.append(bar, end, bar.length-end);
    }
    catch (Exception e)
    {
      Util.trace(methodName + Util.stackTrace(e));
    }
    return temp.toString();
  }

  /**
   * Returns just the file name from a string. The '/'
   * and the chars before it are removed We assume that '\'
   * do not occur when 'file' is hierarchical for Win &
   * Unix platforms.
   * 
   * @param fileName - a 'string'
   * @return - string 'finalFileName'
  **/
  public static String getFile ( String fileName )
  { 
    String methodName = "getFile():  ";
    String finalFileName = null;
    try
    {
      if ( !isValidString(fileName) )
	return null;

      int len=fileName.length();
      int index=fileName.lastIndexOf("/");
      int bslash=fileName.lastIndexOf("\\");

      // Either separator counts, whichever comes last, so "C:\dir/a.gif" and "/home/a.gif" both
      // give "a.gif".
      int theChosen=Math.max(index, bslash);

      theChosen=(theChosen==-1)?0:theChosen+1;
      String doesItHaveFile=fileName.substring(theChosen,len);

      // A name ending in a separator, such as "dir/", leaves nothing after it and gives null.
      if(!isValidString(doesItHaveFile))
	return null;

      finalFileName=doesItHaveFile;
    }

    catch ( Exception e )
    { } 
    return finalFileName ;
  }

  /**
   * returns the file extension from a URL
   * 
   * @param comURL
   * @return extension returns null if not found or error
  **/
  public static String getFileExtension ( String comURL )
  {
    String methodName = "getFileExtension():  ";
    String extension = null;
    try
    {
      if ( comURL == null || comURL.trim().length() <= 0 )
	return null;
      
      int index1 = comURL.lastIndexOf(".");
      if ( index1 == -1 )
	return null;
      
      int index2 = comURL.lastIndexOf("\\");
      int index3 = comURL.lastIndexOf("/");
      int filetemp1=Math.max(index2, index3);
      
      // A dot before the last separator belongs to a directory, so "a.b/c" has no extension and
      // gives null.
      if ( filetemp1 > index1 )
	return null;
      
      // Everything after the last dot: "a.tar.gz" gives "gz", and "a." gives an empty string.
      extension = comURL.substring(index1+1);
    }
    catch ( Exception e )
    {}
    return extension;
  }


  /**
  * Returns just the file name from a string. The '/'
  * and the chars before it are removed and also so the
  * chars after the last extension......
  * ., are removed. We assume that '\'
  * do not occur when 'file' is hierarchical for Win &
  * Unix platforms.
  * e.g. /home/myImg.gif will return myImg
  *
  * @param trueFileName - a 'string'
  * @return - string w/o the extension and without the path** */
  public static String getFileName ( String trueFileName )
  {

    String methodName = "getFileName():  ";
    String finalFileName = null;
    try
    {
      if ( !isValidString(trueFileName) )
	return null;

      int len=trueFileName.length();
      int index=trueFileName.lastIndexOf("/");
      int bslash=trueFileName.lastIndexOf("\\");
      int theChosen=Math.max(index, bslash);
      theChosen=(theChosen==-1)?0:theChosen+1;
      // Only the last dot is cut. A missing dot, or one that sits in a directory part, keeps the
      // whole last segment: "/a.b/c" gives "c", "/home/myImg.gif" gives "myImg", and "x.tar.gz"
      // gives "x.tar".
      int index2 = trueFileName.lastIndexOf(".");
      index2   =  (index2==-1)?len:index2;
      index2      =   (index2<theChosen)?len:index2;
      finalFileName=trueFileName.substring(theChosen,index2);
    }
    catch ( Exception e )
    {}

    return finalFileName ;
  }

  /**
   * Return the path portion of a filename.
   * If path is not valid, return null.
   * @param path - the fully qualified filename.
  **/
  public static String getFilePath(String path)
  {
    String methodName = "getFilePath():  ";
    String result = null;
    int startPos = 0;

    try
    {
      if(!isValidString(path))
        return null;

      // On Windows a single leading "/" is dropped, as left by a "file:/" URL. UNC prefixes, "//"
      // or two backslashes, are kept.
      if(isWindows == true)
      {
      	if(path.startsWith("/")              == true &&
	   path.startsWith("//")             == false &&
	   path.startsWith("\\\\")           == false)
        startPos = 1;
      }
      
      int lastSlashPos = Math.max(path.lastIndexOf("/"), 
                                  path.lastIndexOf("\\"));
      // With no separator the whole string is returned. Otherwise the result keeps its trailing
      // separator.
      if(lastSlashPos == -1)
        lastSlashPos = path.length();
      else
        lastSlashPos += 1;
      // On Windows "|" becomes ":", so "/C|/dir/f.txt" gives "C:/dir/".
      if(isWindows == true)
        result = path.substring(startPos,lastSlashPos).replace("|",":");
      else
        result = path.substring(startPos,lastSlashPos);
    }
    catch(Exception e)
    {}

    return result;
  }
  
  public static String[] parseFileURL(String fileURL)
  {
    String methodName = "parseURL:  ";
    // Always two slots, {directory, file name}. Both stay null unless the input starts with
    // "file:/", "//" or two backslashes.
    String[] result = new String[2];
    try
    {
      if(isValidString(fileURL) == true)
      {
        String path = "";
        if(fileURL.startsWith("file:/"))
        {
          path = fileURL.substring
                    (fileURL.startsWith("file:///") ?
                        ("file:///".length()) :
                        (fileURL.startsWith("file://") ?
                            ("file://".length()) :
                            ("file:/".length())) ,
                     fileURL.length());
          result[0] = getFilePath(path);                 
          result[1] = getFile(path);                 
        }
        else if(fileURL.startsWith("//") || 
                fileURL.startsWith("\\\\"))
        {
          result[0] = getFilePath(fileURL);                 
          result[1] = getFile(fileURL);                 
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return result;                                 
  }

  /**
   * This method returns a string that represents the stackTrace of the exception that is passed.
   * @param e Exception
   * @return String
   */
  public static String stackTrace(Exception e)
  {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
  
  /**
   * This method returns a string that represents the stackTrace of the exception that is passed.
   * @param e Throwable
   * @return String
   */
  public static String stackTrace(Throwable e)
  {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * This method converts a delimited string into named/value pairs in java.util.Properties
   *
   * @param args The delimited string.
   * @param delimiter An expected delimiter to parse an string.
   * @return null Or a valid reference to the instantiated Propeties object.
   */
  public static Properties parseArgs(String args, char delimiter)
  {
    String methodName = "parseArgs():  ";
    Properties argsProp = null;

    //Get out if nothing meaningful to parse.
    if(args == null || args.trim().length() == 0)
    return argsProp;

    try
    {
      String[] arg = DataTranslator.stringSplit(args, delimiter);
      if(arg == null || arg.length <= 0)
        return argsProp;
      
      // Add the key and value pairs into the properties.
      argsProp = new Properties();
      
      for(int i = 0; i< arg.length; i++)
      {
        String[] keyValuePair = DataTranslator.stringSplit(arg[i], '=');
        // Only items that split into exactly two parts are stored. Non-empty input with no such
        // item gives an empty Properties rather than null.
        if(keyValuePair.length == 2)
          argsProp.put(keyValuePair[0], keyValuePair[1]);
      }
    }
    catch(Exception e)
    {
      Util.trace(methodName + Util.stackTrace(e));
    }
    return argsProp;
  }
  
  /** 
   * Parse a properties file.
   * @param propFile the path to a valid property file.
   * @return a valid instance to a Propeties object or null.
  **/
  public static Properties parsePropertiesFile(String propFile)
  {
    String methodName     = "parsePropertiesFile():  ";
    Properties properties = null;
    
    try
    {
      // A missing file gives null. An existing file always yields a Properties object, even if
      // loading it throws.
      if( propFile != null                &&
      propFile.trim().length() > 0    &&
      new File(propFile).exists())
      {
        properties = new Properties();
        try (FileInputStream in = new FileInputStream(propFile))
        {
          properties.load(in);
        }
      }
    }
    catch (Exception e)
    {
      Util.trace(methodName + Util.stackTrace(e));
    }
    
    return properties;
  }

  /**
  * Write to trace file
  * 
  * @param traceMessage - the message to trace
  */

  public static synchronized void trace( String traceMessage )
  {
    String methodName    = "trace():  ";
    StringBuffer temp       = null;

    // Null or whitespace-only messages are skipped. The file is opened in append mode and closed
    // on every call. Being synchronized keeps concurrent calls in this JVM from interleaving.
    if ( traceMessage != null && traceMessage.trim().length() > 0 ) 
    {
      temp = new StringBuffer();
      temp.append(traceMessage);
      temp.append("\n");

      try
      {
	      DataOutputStream outStream = new DataOutputStream
	        (new BufferedOutputStream(new FileOutputStream(traceFile, true), 128));
	      // writeBytes keeps only the low eight bits of each char, so characters outside
	      // ISO-8859-1 do not appear in the file as given.
	      outStream.writeBytes(temp.toString());
	      outStream.flush();
	      outStream.close();
      }
      catch ( SecurityException se )
      {
	      System.out.println(methodName + Util.stackTrace( se ));
      }
      catch ( IOException ie )
      {
	      System.out.println(methodName + Util.stackTrace( ie ));
      }
    }
  }

  /**
   * Sets the name of the trace file.
   * @param fileName the trace file.
  **/
  public static synchronized void setTraceFileName(String fileName)
  {
    // Takes effect on the next trace call. A relative name, like the default "trace", resolves
    // against the working directory.
    traceFile=fileName;
  }

  /**
    * Populate config into Configuration object and return the entries
    * corresponding the section name in the argument
    * 
    * @param configPath Path to configuration file
    * @param sectionName Name of the section
    * @return ConfigEntry[] Array of Configuration entry objects
    */

  public static ConfigEntry[] getINIEntriesForGroup(String configPath,String sectionName )
  {
    final String methodName         = "getINIEntriesForGroup():  ";
    ConfigEntry[] configsToReturn   =null;

    try
    {
      if (!isValidString( sectionName ) )
        return configsToReturn;

      Configuration config=getConfigFor(configPath);
      if (config!=null && config.isValid())
      {
        String[] sections=config.getAllSectionNamesFor("");
        if (sections==null)
          return configsToReturn;

        for (int j=0; j<(sections.length); j++)
        {
          // There is no break, so if several section names match ignoring case, the entries of the
          // last match are returned.
          if (sectionName.equalsIgnoreCase(sections[j]))
            configsToReturn=config.getAllEntriesFor(sections[j]);
        }
      }
    }

    catch ( Exception e )
    {
      Util.trace( methodName + Util.stackTrace( e ) );
    }
    return configsToReturn;
  }

  /**
   * Get the options contained under a given section.
   * @param configPath - the path name of the configuration file.
   * @param sectionNmae - the name of the section to search for.
   * @param bucketName - the name of the author specified keyword.
   * @return an arrya of Strings containing the list of values.
  **/
  public static String[] getINIOptions(String configPath,
				       String sectionName,
				       String bucketName)
  {
    String methodName = "getINIOptions():  ";
    String[] configsToReturn = null;

    try
    {
      if(isValidString(configPath) == true   &&
	 isValidString( sectionName) == true && 
	 isValidString(bucketName) == true)
      {
        ConfigEntry[] configs = getINIEntriesForGroup(configPath, sectionName);
        
        if(configs != null && configs.length > 0)
        {
          ArrayList options = new ArrayList();
          // Search the Configuration entries for matching bucketName.
          // Collect all values into a list.
          for(int i = 0; i < configs.length; i++)
          {
            // Entry names are compared ignoring case. Every matching value is kept, in the order
            // getAllEntriesFor returned them, so a repeated key yields several options.
            if(configs[i].getName().equalsIgnoreCase(bucketName) == true)
              options.add(configs[i].getValue());
          }
          // Prepare the array of Strings to return.
          if(options.size() > 0)
          {
            configsToReturn = new String[options.size()];
            for(int i = 0; i < options.size(); i++)
              configsToReturn[i] = (String)options.get(i);
          }
        }
      }
    }
    catch(Exception e)
    {
      Util.trace( methodName + Util.stackTrace( e ) );
    }
    return configsToReturn;
  }

  /**
   * Populate Properties with the values under a given section.
   * @param configPath - the path to the configuration file. Must be a valid binding.
   * @param sectionNmae - contains the name of the section we want to get key/value pairs from.
   * @return - A reference to a valid Properties object of String type name/value pair or null.
  **/
  public static Properties getINIPropertiesForGroup(String configPath, String sectionName)
  {
    String methodName = "getINIPropertiesForGroup():  ";

    try
    {
      if( configPath != null && configPath.trim().length() > 0 && 
          sectionName != null &&  sectionName.trim().length() > 0 )
      {
        Configuration config=getConfigFor(configPath);

        if(config != null && config.isValid() == true)
        {
          String[] sections = config.getAllSectionNamesFor("");

          if(sections != null)
          {
            for (int i = 0; i < (sections.length); i++)
            {
              // The first section name matching ignoring case wins here, unlike in
              // getINIEntriesForGroup.
              if (sectionName.equalsIgnoreCase(sections[i]))
                return config.getPropertiesFor(sections[i]);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      Util.trace( methodName + Util.stackTrace( e ) );
    }

    return null;
  }

  /**
   * Get the option for the keyword identified by the current section name.
   * @param configPath - the file location of the configuration file.
   * @param sectionName - a valid section name from which to extract the value of the supplied keyword.
   * @param keyword - a valid keyword. It is matched case sensitive first, then case insensitive.
   * @param defaultValue - a optional default value to return if nothing has been found.
   * @return the String value of the supplied keyword or the supplied default value.
  **/
  public static String getINIOption(String configPath,
                                    String sectionName,
                                    String keyword,
                                    String defaultValue)
  {
    String methodName = "getINIOption():  ";
    String result = null;

    try
    {
      if( configPath != null && configPath.trim().length() > 0 &&
          sectionName != null &&  sectionName.trim().length() > 0 &&
          keyword != null &&  keyword.trim().length() > 0 )
      {
        Properties properties = 
              getINIPropertiesForGroup(configPath, sectionName);

        if(properties != null && properties.isEmpty() == false)
        {
          // An exact key match is preferred. Otherwise the first key equal ignoring case is used,
          // and Properties iteration order is not defined, so keys that differ only in case have
          // no fixed winner.
          String v = properties.getProperty(keyword);
          if(v != null){
            result = v;
          }
          else {
        	  Iterator keySetIterator = properties.keySet().iterator();
        	  while(keySetIterator.hasNext()) {
        	    String k = (String)keySetIterator.next();
        	    if (k.equalsIgnoreCase(keyword) == true){
        	      result = properties.getProperty(k);
        	      break;
        	    }      	  }
          }          
        }
      }
    }
    catch(Exception e)
    {
      Util.trace( methodName + Util.stackTrace( e ) );
    }

    // The default is also returned for invalid arguments, a missing file, a missing section and a
    // missing key.
    return result != null ? result : defaultValue;
  }

  /**
   * Create a configuration reference for a given storyboard high level section memorizing the ini file content
   * in a map for easy retrieval.
   * @param configPath - the path to the given configuration file.
   */
  public static synchronized Configuration getConfigFor(String configPath)
  {
    final String methodName       = "getConfigFor():  ";
    Object result                 = null;

    try
    {
      if ( ( configPath != null ) &&
           ( configPath.trim().length() > 0 ) )
      {
      	File fileToLoadFrom=new File(configPath);
      	if ( fileToLoadFrom.exists())
      	{
          long mTime=fileToLoadFrom.lastModified();
	        result = configs.get(configPath);
	        // The cached entry is replaced when the file's modification time differs from the one
	        // held by the cached Configuration, so edits are picked up on the next call. A file
	        // that no longer exists gives null, even if it is still cached.
	        if (result==null||  ((Configuration)result).getLastModifiedTime() != mTime)
	        {
            result = new Configuration( configPath );
            // Only valid configurations are cached. An invalid one is still returned, so callers
            // check isValid themselves.
            if(result!=null && ((Configuration)result).isValid())
              configs.put(configPath,result);
          }
        }
      }
    }
    catch(Exception e)
    {
      Util.trace( methodName + Util.stackTrace( e ) );
    }

    return((result == null) ? null : (Configuration)result);
  }

  /**
   * Returns a validated numeric string.
   * @param str - a String representation of a string that is tested for numeric value.
   * @return true or false.
  **/
  public static boolean isNumeric(String str)
  {
    String methodName = "isNumeric():  ";
    boolean retval = false;

    try
    {
      if(str != null && str.trim().length() > 0)
      {
        int len = str.length();

        // Every character must be a digit, so signs, decimal points and surrounding spaces all
        // give false. Character.isDigit also accepts non-ASCII digits. Null or blank input gives
        // false.
        for(int i = 0; i < len; i ++)
        {
          char c = str.charAt(i);
          if(Character.isDigit(c) == false)
            return false;
        }

        retval = true;
      }
    }
    catch(Exception e)
    {
      Util.trace( methodName + Util.stackTrace( e ) );
    }

    return retval;
  }
  
  /**
   * This method attempts to validate the parameter passed to ensure it contains some text.
   * @param subject - A String representation we wish to inspect.
   * @return - true or false.
  */
  public static boolean isValidString(String subject)
  {
    // Null, empty and whitespace-only strings are all invalid.
    return(subject == null || subject.trim().length() <= 0 ? false : true);
  }
  
  /**
   * This method is used to write trace information to a logfile.
   * @param msg The message to log.
   * @param level the logging level. See supported levels within this class. 
   * If an unsupported level is sent the message is not written to the log.
   */
  public static synchronized void log4jTrace(String msg, int level)
  {
    if(_cat == null)
      return;
      
    // Levels other than the four constants are dropped without notice.
    switch(level)
    {
      case INFO_LEVEL:
        ((Category)_cat).info(msg);
        break;
      case ERROR_LEVEL:
        ((Category)_cat).error(msg);
        break;
      case WARN_LEVEL:
        ((Category)_cat).warn(msg);
        break;
      case DEBUG_LEVEL:
        ((Category)_cat).debug(msg);
        break;
      default:
        break;
    }
  }

  /**
   * Each platform has various permutations of the offical Java specification. This methods is used to load
   * the named class and ensure that class is placed in the correct ClassLoader that was loaded with the
   * containing this Util class.
   * @param className - a String value containing the full name of the class to load.
   * @return a reference to the Class once it's been loaded.
  **/
  public static Class findClassEx(String className)
  {
    // Every failure, including linkage errors from a class that is found but cannot be
    // initialised, yields null instead of an exception.
    try
    {
      ClassLoader loader = new Object().getClass().getClassLoader();
      if (loader != null)
      {
        return loader.loadClass(className);
      }
      else
      {
        return Class.forName(className);
      }
    }
    catch (ClassNotFoundException error1)
    {

    }
    catch (IllegalArgumentException error2)
    {

    }
    catch (Exception error3)
    {

    }
    catch (LinkageError error4)
    {

    }
    return null;
  }
  
  /**
   * Each platform has various permutations of the offical Java specification. This methods is used to load
   * the named native library.
   * @param libName - a String value containing the name of a non-java specific implementation of
   * a ComponentObject Model compliant library. 
   * Example: cygdocu4j.dll = PC or docu4j.a = UNIX
   * @return true or false.
  **/
  public static boolean loadLibraryEx(String libName)
  {
    try
    {
      // A library that cannot be found or linked throws UnsatisfiedLinkError. That is an Error,
      // not an Exception, which is why LinkageError is caught separately. The name is mapped to
      // the platform's file naming.
      System.loadLibrary(libName);
      return true;
    }
    catch(Exception e1)
    {
      System.out.println(Util.stackTrace(e1));
    }
    catch(LinkageError e2)
    {
      e2.printStackTrace();
    }
    return false;
  }
  
  /**
   * Each platform has various permutations of the offical Java specification. This methods is used to load
   * the named native library.
   * @param libName - a String value containing the name of a non-java specific implementation of
   * a ComponentObject Model compliant library. 
   * Example: cygdocu4j.dll = PC or docu4j.a = UNIX
   * @param bDebug - true or false
   * @return true or false.
  **/
  public static boolean loadLibraryEx(String libName, boolean bDebug)
  {
    try
    {
      // Same as the one-argument form, but prints only when bDebug is set. Otherwise failure shows
      // only in the return value.
      System.loadLibrary(libName);
      return true;
    }
    catch(Exception e1)
    {
      if (bDebug)
        System.out.println(Util.stackTrace(e1));
    }
    catch(LinkageError e2)
    {
      if (bDebug)
        e2.printStackTrace();
    }
    return false;
  }
  
  /**
   * Returns an array of tokens from a string.
   * @param str String
   * @param sRegexp String
   * @return String[]
   */
  public static String[] split(String str, String sRegexp)
  {
    String [] ret=null;
    if (isValidString( str ) && sRegexp != null && sRegexp.length() != 0 )
    {
      // StringTokenizer treats each character of sRegexp as a delimiter, not as a regular
      // expression, and yields no empty tokens: "a,,b" with "," gives {"a","b"}. No tokens gives
      // null, not an empty array.
      StringTokenizer t=new StringTokenizer(str,sRegexp);
      int tokenCount=t.countTokens();
      if (tokenCount>0)
      {
        String[] temp=new String[tokenCount];
        ret=temp;
        for (int i=0; i < ret.length; i++)
          ret[i]=t.nextToken();
      }
    }
    return ret;
  }
  /**
   * Follows getCause to the deepest throwable, or returns t itself when it has no cause. t must
   * not be null.
   */
  public static Throwable getRootCause(Throwable t){
  	Throwable result = null;
  	result = t.getCause();
  	if(result != null) {
  		while(result.getCause() != null) {
  			result = result.getCause();
  		}
  	}
  	else
  		result = t;
  	return result;
  }
	
	/**
	 * Always appends, creating the file if absent. Only the low byte of each char is written.
	 */
	public static void putTextToFile( String text, String fileName )
	{
		DataOutputStream outStream = null;
		try
		{
		      outStream = new DataOutputStream
		        (new BufferedOutputStream(new FileOutputStream( new File(fileName), true), 128));
		      outStream.writeBytes(text);
		      outStream.flush();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	    finally
	    {
	    	if(outStream != null){
	    		try{
	    			outStream.close();
	    		}catch(IOException exp){
	    			
	    		}
	    	}
	    	outStream = null;
	    }
	}
	
	/**
	 * With append false the file is truncated first.
	 */
	public static void putTextToFile( String text, String fileName, boolean append )
	{
		DataOutputStream outStream = null;
		try
		{
		      outStream = new DataOutputStream
		        (new BufferedOutputStream(new FileOutputStream( new File(fileName), append), 128));
		      outStream.writeBytes(text);
		      outStream.flush();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	    finally
	    {
	    	if(outStream != null){
	    		try{
	    			outStream.close();
	    		}catch(IOException exp){
	    			
	    		}
	    	}
	    	outStream = null;
	    }
	}

	public static void copy(String source,String dest) {
		// The streams are also closed when reading or writing fails.
		try (FileInputStream in=new FileInputStream(source);
			FileOutputStream out=new FileOutputStream(dest)) {
			int c;
			byte buffer[]=new byte[512];	
			while ((c = in.read(buffer)) != -1) {
				out.write(buffer, 0,c);
			}
			
			in.close(); 
			out.close();
			// The timestamp is copied after both streams are closed, so no later write changes it.
			File f=new File(source);
			File z=new File(dest);
			z.setLastModified(f.lastModified());
		}
		catch(Exception e) {
			e.printStackTrace(); 
		}
	}
	public static void zip(File file, String zippedFileName, boolean deleteAfterZip) {
		byte[] buffer = new byte[1024];
		// Create the ZIP file
		String[] fileList = null;
		// Entries are named by the bare file name, so the archive is flat.
		String dir = file.getPath()+File.separator;
		fileList = file.list();
		try{
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zippedFileName));
			FileInputStream in = null;
			// Compress the files
			for (int i=0; i<fileList.length; i++) {
 				  in = new FileInputStream(dir+fileList[i]);
				  // Add ZIP entry to output stream.
				  out.putNextEntry(new ZipEntry(fileList[i]));

				  // Transfer bytes from the file to the ZIP file
				  int len;
				  while ((len = in.read(buffer)) > 0) {
				    out.write(buffer, 0, len);
				  }
				  // Complete the entry
				  out.closeEntry();
				  in.close();
				  // A file is deleted only after its bytes are in the archive and its input is
				  // closed.
				  if (deleteAfterZip) {
					  File f  = new File(dir+fileList[i]);
					  f.delete();
				  }
			}
			// Complete the ZIP file
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static String getTextFromFile(String fileName) throws IOException
	{
	    BufferedReader reader = new BufferedReader
	         (new InputStreamReader(new FileInputStream(fileName) , "ISO8859_1"));
	    StringBuffer buffer = new StringBuffer();
	    String temp = null;
	    // readLine drops the line terminator, so CRLF and CR endings become "\n". A non-empty
	    // result always ends with "\n". ISO8859_1 maps each byte to one char.
	    while ((temp = reader.readLine()) != null)
	    {
	      buffer.append(temp);
	      buffer.append('\n');
	    }
	    reader.close();
	    return buffer.toString();
  	}

  public static byte[] getBinaryFromFile(String fileName) throws IOException
  {
    BufferedInputStream reader = new BufferedInputStream(new FileInputStream(fileName));
    byte [] temp = new byte[BUFSIZE];
    ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFSIZE);
    int count=0;
    // BUFSIZE is only the chunk size; the whole file is read whatever its length.
    while ((count = reader.read(temp)) > 0)
    {
      baos.write(temp, 0, count);
    }
    reader.close();
    baos.close();
    return baos.toByteArray();
  }

  public static void putBinaryToFile ( byte [] binary , String fileName ) throws IOException
  {
    // A null array throws NullPointerException here.
    putBinaryToFile(binary, 0, binary.length, fileName);
  }

  public static void putBinaryToFile ( byte [] binary , int off, int len, String fileName ) throws IOException
  {
    // An existing file is overwritten, not appended to.
    BufferedOutputStream writer = new BufferedOutputStream( new FileOutputStream(fileName) );
    writer.write(binary, off, len);
    writer.close();
  }

  private final static int BUFSIZE = 4096;

	
	public static String getStringForIniString(String iniString, String defaultValue) {
		// Null, empty or whitespace-only values fall back to defaultValue.
		if (isValidString(iniString)) {
			return iniString;
		}
		else {
			return defaultValue;
		}
	}
  
}
