package com.zendator.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Utility for processing xsl transforms.
**/
public class XslTransformer
{
  /**
   * Output modes. BUFFER returns the transformed text; DISK writes to the output file and returns
   * its path.
   */
  private static final int BUFFER = 1;
  private static final int DISK   = 2;

  /**
   * This method takes four arguments. The first three strings are used to construct fully qualified 
   * locations to identify the three aspects of the transformation.
   * @param source - The fully qualified name and loaction of the source xml file.
   * @param xslTemplate - The full qualified name and loaction of the XSLTemplate document to use
   * to affect the transformation.
   * @param output - The full qualified name and loaction of where to write the results of the
   * transformation, or "buffer" for in memory use.
   * @param params - optional name/value pairs passed to the transformer as parameters.
   * @return the transformation as a String or null if an error occured.
  **/
  public static String transform(String source, String xslTemplate, String output, Properties params)
  {
    String methodName = "transform():  ";
    BufferedOutputStream destStream = null;
    ByteArrayOutputStream baos = null;
    String result = null;

    new UniqueStringGenerator();

    try
    {
      if(Util.isValidString(source) == false)
      {
        Util.log4jTrace(methodName + "Unable to find source " + source, Util.DEBUG_LEVEL);
        return result;
      }
      
      if(!Util.isValidString(xslTemplate))
      {
        Util.log4jTrace(methodName + "Unable to find template " + xslTemplate, Util.DEBUG_LEVEL);
        return result;
      }
      
      if(!Util.isValidString(output))
      {
        Util.log4jTrace(methodName + "Invalid output argument", Util.DEBUG_LEVEL);
        return result;
      }
      byte[] contents = null;
      String xmlText = "<?xml version='1.0' encoding='UTF-8' ?><dummy/>";
      try
      {
        // The bytes are decoded as ISO-8859-1, one char per byte, and anything before "<?xml" is
        // dropped. If reading fails, the placeholder document is transformed instead. If the text
        // has no "<?xml", substring throws and the full decoded text is kept.
        contents = Util.getBinaryFromFile(source);
        xmlText = new String(contents, "ISO-8859-1");
        xmlText = xmlText.substring(xmlText.indexOf("<?xml"));
      }
      catch(Exception ex)
      {
        Util.log4jTrace(methodName + "Unable to load source. Using an empty source."
                        ,Util.ERROR_LEVEL);
      }

      //Create the input and output streams
      // One char per byte gives back the file's bytes, which the parser decodes as the XML
      // declaration says.
      StreamSource src   = new StreamSource(new ByteArrayInputStream(xmlText.getBytes("ISO-8859-1")));
      StreamSource xslT  = new StreamSource(new File(xslTemplate));

      int mode = 0;
      // The keyword "buffer" matches in any case. Any other value is taken as a file path, and
      // that file is overwritten.
      if(output.equalsIgnoreCase("buffer"))
      {
        baos = new ByteArrayOutputStream();
        destStream = new BufferedOutputStream(baos);
        mode = BUFFER;
      }
      else
      {
        destStream = new BufferedOutputStream( new FileOutputStream(output));
        mode = DISK;
      }
        

      // Construct the Result object from the output stream
      StreamResult result1 = new StreamResult(destStream);
      // Construct the transformer instance
      Transformer transformer = TransformerFactory.newInstance().newTemplates(xslT).newTransformer();

      if(params != null)
      {
        Enumeration enumNames = params.propertyNames();
        while(enumNames.hasMoreElements())
        {
          String name = (String) enumNames.nextElement();
          // Parameters are always passed as strings.
          transformer.setParameter(name, params.getProperty(name));
        }
      }

      // Execute the transform
      transformer.transform(src, result1);
      // Closing flushes the BufferedOutputStream; without it the last bytes would be missing from
      // baos.
      destStream.close();

      if(mode == BUFFER)
      {
        baos.close();
        
        // toString decodes with the platform default charset.
        result = baos.toString();
        baos = null;
      }
      else
      {
        result = output;
      }
      destStream = null;
    }
    catch( Exception e )
    {
      Util.log4jTrace(Util.stackTrace(e), Util.ERROR_LEVEL);
      System.out.println(Util.stackTrace(e));
      // A failed transform would otherwise leave the output stream open.
      try { if (destStream != null) destStream.close(); } catch (Exception ignore) { }
    }
    // Null for any invalid argument or failed transform.
    return(result);
  }
  
  
  public static void main(String[] args)
  {
    String source = null;
    String xsl     = null;
    String output = null;
    String result = null;

    Properties params = null;
    
    String USAGE = "Usage:  java "
	+ "[source] [template] [output] [params]\n\n"
	+ "[source]  The source of the transformation.\n\n"
	+ "[template] The XSL template to use for the transformation.\n\n"
	+ "[output] The output file for the transfomation. \n\n"
	+ "[params] A comma delimited string of name/value pairs.\n\n"
	+ "Example:\n\n"
	+ "java source=test.xml template=test.xsl output=test.htm params=name1=value1,name2=value2\n\n";
    try
    {
      for (int i = 0; i < args.length; i++)
      {
      	String arg = args[i];
      	// Split at the first "=", so "params=a=1,b=2" keeps "a=1,b=2" as the value.
      	int idx = arg.indexOf( "=" );
      	String[] param = null;
      	if ( idx!=-1 )
      	{
      	  param = new String[2];
      	  param[0] = arg.substring( 0, idx );
      	  param[1] = arg.substring( idx + 1 );
      	}
      	else
      	{
      	  System.out.println(USAGE);
      	  System.exit(0);
      	}
      	if( param == null || param.length != 2)
      	{
      	  System.out.println(USAGE);
      	  System.exit(0);
      	}

      	// Argument names match ignoring case. An argument without "=", or with an unknown name,
      	// prints the usage and exits with status 0.
      	String paramName = param[0].toLowerCase();
      	
      	if(paramName.equals("params"))
      	{
      	  String[] props = param[1].split(",");
      	  if(props != null)
      	  {
      	    params = new Properties();
            for(int j=0; j<props.length; j++)
            {
              // Pairs that do not split into exactly two parts, such as "a" or "a=b=c", are
              // ignored.
              String[] names = props[j].split("=");
              if(names != null && names.length == 2)
                params.setProperty(names[0], names[1]);
            }
      	  }
      	}
      	else if(paramName.equals("source"))
      	  source = param[1];
      	else if(paramName.equals("template"))
      	  xsl = param[1];
      	else if(paramName.equals("output"))
      	  output = param[1];
      	else
      	{
      	  System.out.println(USAGE);
      	  System.exit(0);
      	}
      }
      if(Util.isValidString(source) == false ||
         Util.isValidString(xsl) == false ||
         Util.isValidString(output) == false )
      {
        System.out.println(USAGE);
        System.exit(0);
      }

      result = transform(source, xsl, output, params);
      System.out.println("Results:\n");
      System.out.println(result);
    }
  catch(Exception e)
    {
      e.printStackTrace();
      System.out.println(USAGE);
      System.exit(0);
    }
  }
}
