package com.zendator.util.config;

import com.zendator.util.BuiltInFunctions;
import com.zendator.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/******************************************************************************
 * The Configuration class either reads configuration data in one of two formats
 * (text or xml) and parses it, or creates an empty Configuration.
 *
 * A configuration can pull in sections and entries from other files listed in
 * its "configuration-imports" and "INIFiles" sections.
 ******************************************************************************
*/
public class Configuration
{
  private static Object log = null;

  public static void main(String[] args)
  {
    // Reads args[0] in either format and writes it to args[1]. Because write always emits XML
    // without imported sections, this converts a text configuration to XML.
    Configuration config = new Configuration(args[0]);

    if (config.isValid() == true)
      config.write(args[1]);
    else
      logError("It's not valid!");
  }

  /**
   * Codes stored by setErrorCode. getErrorCode reports the one from the last operation that set
   * it. Lookups that return null leave the reason here.
   */
  public static final int ERR_OK               = 0;
  public static final int ERR_DUPLICATENAMES   = 1;
  public static final int ERR_NOTFOUND         = 2;
  public static final int ERR_PARSERERROR      = 3;
  public static final int ERR_NOTLOADED        = 4;
  public static final int ERR_INVALIDFILENAME  = 5;
  public static final int ERR_FILENOTFOUND     = 6;
  public static final int ERR_NOTVALID         = 7;
  public static final int ERR_SECTIONSNOTFOUND = 8;
  public static final int ERR_ENTRYNOTFOUND    = 9;
  public static final int ERR_WRITERERROR      = 10;

  /**
   * An empty path, which getSectionFor resolves to the root element.
   */
  public static final String[] CONFIGURATION_ROOT = new String[0];

  //Constants for markup tags
  protected static final String CONFIGURATION_TAG = "configuration";
  protected static final String SECTION_TAG       = "section";
  protected static final String ENTRY_TAG         = "entry";
  protected static final String NAME_ATT_TAG      = "name";
  protected static final String VALUE_ATT_TAG     = "value";
  protected static final String IMPORTED_ATT_TAG  = "imported";

  private static final String MINIMAL_COMMENT = " ";
  /**
   * Identity copy that drops every node marked imported="yes", together with its subtree. write
   * uses it so that a saved configuration holds only its own sections and entries, not those
   * pulled in by imports or merged into its sections.
   */
  private static final String INCLUDE_FILTER_TEXT =
    "<?xml version=\"1.0\"?>" +
    "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">" +
    "<xsl:output method=\"xml\" standalone=\"no\" indent=\"yes\"/>" +
    "  <xsl:template match=\"@*|node()\">" +
    "    <xsl:if test=\"not(@imported = 'yes')\">" +
    "      <xsl:copy>" +
    "        <xsl:apply-templates select=\"@*|node()\"/>" +
    "      </xsl:copy>" +
    "    </xsl:if>" +
    "  </xsl:template>" +
    "</xsl:stylesheet>";

  /**
   * Imported sections with these names, compared ignoring case, are merged entry by entry into
   * this configuration's section of the same name, instead of being appended as a whole.
   */
  private static final String[] MERGEABLE_REQS =
  {
    "ReqType:INI",
    "ReqType:THREADINI",
    "ReqType:SAR",
  };

  private static final String SUBSECTION_PRE =
    "<?xml version=\"1.0\"?>" +
    "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">" +
    "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\" standalone=\"no\" indent=\"yes\"/>" +
    "<xsl:template match=\"/\">" +
    "<xsl:copy-of select=\"";

  private static final String SUBSECTION_POST =
    "\"/>" +
    "</xsl:template>" +
    "</xsl:stylesheet>";

  private String _fileName;
  private TransformerFactory _tFactory;
  private Templates _filterXSL;
  private DocumentBuilderFactory _dFactory;
  private DocumentBuilder _docBuilder;
  protected Document _doc;
  protected Node _firstImport;
  private int     _errorCode;
  private boolean _isValid;
  private boolean _isFileXML;
  /**
   * Scratch path shared by every single-name overload. Each such call overwrites it, including the
   * nested getValueFor that expandText can reach through getEntryFor. A caller must therefore be
   * done with it before any entry value is expanded.
   */
  private String[] _singleSection = new String[1];

  protected ConfigEntry[] _configEntryTemplate = new ConfigEntry[0];
  protected String[]      _stringTemplate      = new String[0];
	private long lastModifiedTime = 0;

  private String textParsingError;
  private String xmlParsingError;

  /**
   * Functions held by this instance. Keys compare ignoring case, so "os" finds "OS". They are
   * looked up after a call's own fTokens and before the preloaded functions, so a name registered
   * here overrides a preloaded one.
   */
  protected Map _commonFunctions = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  private static Map _preloadedFunctions = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  private static final char FUNCTION_CHAR = '~';

  private static Method _getPlatForm;
  private static Method _getOS;
  private static Method _getDecryptedValue;

  private boolean bSkipImportedSections = false;
  private String[] configurations;

  static
  {
    try
    {
      try
      {
        // log is typed Object so that this class still loads without log4j. The
        // NoClassDefFoundError leaves it null, and logError then falls back to System.err.
        log = Logger.getLogger(Configuration.class.getName());
      }
      catch(NoClassDefFoundError e)
      {
        log = null;
      }

      _getPlatForm            = BuiltInFunctions.class.getMethod("getPlatForm",      new Class[] {String.class});
      _getOS                  = BuiltInFunctions.class.getMethod("getOS",            new Class[] {String.class});
      _getDecryptedValue      = BuiltInFunctions.class.getMethod("getDecryptedValue",new Class[] {String.class});
      
      // Each value is {Method, target}. expandText invokes the Method on the target with one
      // String argument, so a registered method must take a single String.
      registerPreloadedFunction("PLATFORM", new Object[] {_getPlatForm,  null});   
      registerPreloadedFunction("OS",       new Object[] {_getOS,        null});
      registerPreloadedFunction("ENCRYPTED", new Object[] {_getDecryptedValue,      null});      
    }
    catch(Exception e)
    {
      // If any getMethod lookup fails, the error is only logged, and the registrations after it in
      // this block are skipped.
      logError(Util.stackTrace(e));
    }
  }

  /**
   * Default constructor.
   */
  public Configuration()
  {
    // A valid empty configuration, holding just the root element.
    setDocument(getDocumentBuilder().newDocument());
    getDocument().appendChild(getDocument().createElement(CONFIGURATION_TAG));
    _fileName = null;
    setValid(true);
  }

  /**
   * This constructor taks the name of the configuration file to open and parse.
   *
   * @param fileName - Name of the configuration file.
   */
  public Configuration(String fileName)
  {
    _fileName = fileName;

    if ((fileName != null) && (fileName.length() > 0))
    {
      try
      {
        parse(fileName);
				// The modification time is recorded only when parse did not throw.
				setLastModifiedTime(fileName);
      }
      catch (IOException e)
      {
        setErrorCode(ERR_FILENOTFOUND);
        setValid(false);
      }
    }
    else
    {
      setErrorCode(ERR_INVALIDFILENAME);
      setValid(false);
    }
  }

  public Configuration(String fileName, boolean bSkipImportedSections)
  {
    // Must be set before parse, because parse runs checkForImports.
    this.bSkipImportedSections = bSkipImportedSections;
    _fileName = fileName;

    if ((fileName != null) && (fileName.length() > 0))
    {
      try
      {
        parse(fileName);
				setLastModifiedTime(fileName);
      }
      catch (IOException e)
      {
        setErrorCode(ERR_FILENOTFOUND);
        setValid(false);
      }
    }
    else
    {
      setErrorCode(ERR_INVALIDFILENAME);
      setValid(false);
    }
  }

  /**
   * Constructor which takes a Reader to use for reading the configurations from.
   */
  public Configuration(Reader reader)
  {
    _fileName = null;
    // Stream constructors keep no file name, so lastModifiedTime stays 0 and error messages name
    // no file.
    parse(reader);
  }

  public Configuration(InputStream in)
  {
    _fileName = null;
    parse(in);
  }

  /**
   * This method adds the functionName and function to the map of common
   * functions. That is, functions that can be invoked by name in all
   * Configuration objects.
   *
   * @param functionName The function name.
   * @param function The function.
   */
  public synchronized void registerCommonFunction(String functionName, Object[] function)
  {
    _commonFunctions.put(functionName, function);
  }

  /**
   * This method removes the function with the specified functionName from the
   * map of common functions. That is, functions that can be invoked by name in
   * all Configuration objects.
   *
   * @param functionName The function name.
   */
  public synchronized void unregisterCommonFunction(String functionName)
  {
    _commonFunctions.remove(functionName);
  }

  /**
   * This method adds the functionName and function to the map of preloaded
   * functions. That is, functions that can always be invoked by name.
   *
   * @param functionName The function name.
   * @param function The function.
   */
  private static synchronized void registerPreloadedFunction(String functionName, Object[] function)
  {
    _preloadedFunctions.put(functionName, function);
  }

  /**
   * This method removes the function with the specified functionName from the
   * map of preloaded functions. That is, functions that can always be invoked
   * by name.
   *
   * @param functionName The function name.
   */
  private static synchronized void unregisterPreloadedFunction(String functionName)
  {
    _preloadedFunctions.remove(functionName);
  }

  public String getFileName()
  {
    return _fileName;
  }

  /**
   * This method takes a Reader used to read in the configuration data and parses the data, converting it
   * to an in memory XML document.  If there is an error or exception thrown, the method will leave the
   * object in an invalid state.
   *
   * @param reader - Reads the configuration from a particular file.
   */
  protected void parse(Reader reader)
  {
    try
    {
      //Both attempts read the whole data, so it is read once and each gets its own copy...
      StringWriter data = new StringWriter();
      reader.transferTo(data);

      //Attempt to parse as XML, and if not, parse as text...
      _isFileXML = parseXML(new StringReader(data.toString()));

      if (_isFileXML == false)
        parseText(new StringReader(data.toString()));

      //If the config is still valid, then check for imports...
      checkForImports();
    }
    catch (IOException e)
    {
      setErrorCode(ERR_PARSERERROR);
      setValid(false);
    }
    finally
    {
      if (isValid() == false)
      {
        if (textParsingError != null)
        {
          logError(textParsingError);
          textParsingError = null;
        }

        if (xmlParsingError != null)
        {
          logError(xmlParsingError);
          xmlParsingError = null;
        }
      }
    }
  }

  protected void parse(InputStream in)
  {
    try   
    {
      //Both attempts read the whole data, so it is read once and each gets its own copy...
      byte[] data = in.readAllBytes();

      //Attempt to parse as XML, and if not, parse as text...
      _isFileXML = parseXML(new ByteArrayInputStream(data));

      if (_isFileXML == false)
        parseText(new ByteArrayInputStream(data));

      //If the config is still valid, then check for imports...
      checkForImports();
    }
    catch (IOException e)
    {
      setErrorCode(ERR_PARSERERROR);
      setValid(false);
    }
    finally
    {
      if (isValid() == false)
      {
        if (textParsingError != null)
        {
          logError(textParsingError);
          textParsingError = null;
        }

        if (xmlParsingError != null)
        {
          logError(xmlParsingError);
          xmlParsingError = null;
        }
      }
    }
  }

  /**
   * This method takes a filename used for reading and parsing the configuration data.  An IOException may occur
   * as the object creates a Reader on the fly.
   *
   * @param fileName = File configuration used to read the configurations.
   */
  protected void parse(String fileName) throws IOException
  {
    BufferedReader reader = null;

    try
    {
      //Attempt to parse as XML, and if not, parse as text...
      _isFileXML = parseXML(fileName);

      if (_isFileXML == false)
      {
        // The XML attempt read the file by URL, so a fresh reader is needed here. For a missing
        // file, parseXML fails without throwing. The FileNotFoundException from this line then
        // reaches the constructor as ERR_FILENOTFOUND.
        reader = new BufferedReader(new FileReader(fileName));
        parseText(reader);
      }

      //If the config is still valid, then check for imports...
      checkForImports();
    }
    finally
    {
      // Parse messages are logged only when the object ends up invalid, so an XML failure followed
      // by a good text parse logs nothing.
      if (isValid() == false)
      {
        if (textParsingError != null)
        {
          logError(textParsingError);
          textParsingError = null;
        }

        if (xmlParsingError != null)
        {
          logError(xmlParsingError);
          xmlParsingError = null;
        }
      }

      if (reader != null)
      {
        reader.close();
        reader = null;
      }
    }
  }

  /**
   * Scan the configuration to see if we have any imported configurations.  If so, import them.
   */
  protected void checkForImports()
  {
    // A configuration that failed to parse imports nothing.
    if (isValid() == false)
      return;

    if (this.bSkipImportedSections == true)
      return;

    StringBuffer configurationNames = new StringBuffer(2048);
    //Step 1. Look for section=configuration-imports; name=import; value=xxxxx;
    ConfigEntry[] imports = getAllEntriesFor("configuration-imports", "import");

    if ((imports != null) && (imports.length > 0))
    {
      for (int i = 0; i < imports.length; i++)
      {
        importConfiguration(imports[i].getValue());
        configurationNames.append(imports[i].getValue());
        configurationNames.append(",");
      }
    }

    //Step 2. Look for section=INIFiles; name=File; value=xxxxx;
    imports = getAllEntriesFor("INIFiles", "File");

    // Step 1's imports are already appended at this point. So if this file has no INIFiles section
    // of its own, the first one brought in by an import is read here.
    if ((imports != null) && (imports.length > 0))
    {
      for (int i = 0; i < imports.length; i++)
      {
        importConfiguration(imports[i].getValue());
        configurationNames.append(imports[i].getValue());
        configurationNames.append(",");
      }
    }
    
    // split drops trailing empty strings, so the final comma adds no item. A file name that
    // contains a comma becomes several items. configurations stays null when the parse failed or
    // imports are skipped.
    configurations = configurationNames.toString().split(",");
  }

  /**
   * This method imports an external configuration file into this configuration file.
   * Sections and Entries marked mergeable will be merged (or added) to any existing
   * sections/entries.  All other sections will just be added.
   *
   * @param fileName The import configuration file to load and import
   */
  protected void importConfiguration(String fileName)
  {
    //Load the import doc...
    Configuration importDoc = new Configuration(fileName);

    // Loading the import above runs its own checkForImports, so nested imports arrive already
    // appended and marked. Import files must not lead back to a file that is already loading,
    // since each file in such a loop would load the next one again without end.
    if (importDoc.isValid() == true)
    {
      //Use the root node of this document for appending the import documents into.
      Node root = getDocument().getElementsByTagName(CONFIGURATION_TAG).item(0);

      //Use the root document section for appending the import doc into
      NodeList importRoots = importDoc.getDocument().getElementsByTagName(CONFIGURATION_TAG);

      //Only the first root is used...
      if (importRoots.getLength() > 0)
      {
        // Only section elements directly under the first root are taken. Entries and comments at
        // the import's root level are skipped.
        NodeList sections = importRoots.item(0).getChildNodes();

        //Loop through all of the sections in the import file for processing...
        for (int i = 0; i < sections.getLength(); i++)
        {
          Node section = sections.item(i);

          if ((section.getNodeType() == Node.ELEMENT_NODE) &&
              (((Element)section).getTagName().equals(SECTION_TAG)))
          {
            //Check to see if we merge in or append...
            if (isMergeableElement((Element)section) == true)
              importMergeElement((Element)section);
            else
              importAppendElement(root, (Element)section);   //append
          }
        }
      }
    }
		else
		{
			// A missing or unreadable import is only traced, and the importing configuration stays
			// valid.
			Util.log4jTrace("- Unable to import configuration for " + fileName, 2);
		}
  }

  /**
   * Method which tells us if we have to merge this element into our config doc.
   *
   * @param element the element to check for. 
   */
  protected boolean isMergeableElement(Element element)
  {
    String sectionName = element.getAttribute(NAME_ATT_TAG);

    for (int i = 0; i < MERGEABLE_REQS.length; i++)
    {
      if (sectionName.equalsIgnoreCase(MERGEABLE_REQS[i]) == true)
        return true;
    }

    return false;
  }

  /**
   * Method which merges an element into our config doc
   *
   * @param element the element to merge.
   */
  protected void importMergeElement(Element element)
  {
    //Get the section specified for this element...
    String sectionName = element.getAttribute(NAME_ATT_TAG);
    _singleSection[0] = sectionName;

    //Get the section from our config...
    Element mergeSection = getSectionFor(_singleSection, false);

    // If no section of this name is already present, the imported section's entries are not added
    // at all.
    if (mergeSection == null) return;

    //For all entries we need to append to the config...
    NodeList entries = element.getChildNodes();

    for (int j = 0; j < entries.getLength(); j++)
    {
      Node entry = entries.item(j);

      //Only append element nodes that are entrues...
      if ((entry.getNodeType() == Node.ELEMENT_NODE) &&
          (((Element)entry).getTagName() == ENTRY_TAG))
      {
        //Import the entry...
        Element importedEntry = (Element)getDocument().importNode(entry, true);

        //Mark the entry imported...
        importedEntry.setAttribute(IMPORTED_ATT_TAG, "yes");

        //Add the entry to the end of the section...
        mergeSection.appendChild(importedEntry);
      }
    }
  }

  /**
   * Method which appends an element into our config doc.
   *
   * @param root the root node to use as parent
   * @param element the element to append to our config.
   */
  protected void importAppendElement(Node root, Element element)
  {
    //Append to our config...
    Element newSection = (Element)getDocument().importNode(element, true);
    // The mark lets the write filter drop this section, and lets getSectionFor stop at it when
    // creating.
    newSection.setAttribute(IMPORTED_ATT_TAG, "yes");
    root.appendChild(newSection);
    // The first appended import becomes the point before which getSectionFor inserts new sections.
    if(_firstImport == null)
      _firstImport = newSection;
  }

  /**
   * This method writes the changes to a file specified with the fileName
   *
   * @param fileName - specifies the fileName to write to
   */
  public int write(String fileName)
  {
    // The new name is kept even if the write fails.
    _fileName = fileName;
    int errorCode = Configuration.ERR_FILENOTFOUND;

    if ((fileName != null) && (fileName.length() > 0))
    {
      try
      {
        Writer writer = new BufferedWriter(new FileWriter(fileName));
        errorCode = write(writer);
        writer.close();
      }
      catch (IOException e)
      {
        return setErrorCode(ERR_FILENOTFOUND);
      }
    }
    else
      errorCode = ERR_INVALIDFILENAME;

    return setErrorCode(errorCode);
  }

  /**
   * This method writes the Configuration to the [w]riter specified.
   *
   * @param w The writer.
   */
  public int write(Writer w)
  {
    return write(getDocument(), getFilterXSL(), new StreamResult(w));
  }

  /**
   * This method writes the Configuration to the [o]utput stream specified.
   *
   * @param o The output stream.
   */
  public int write(OutputStream o)
  {
    return write(getDocument(), getFilterXSL(), new StreamResult(o));
  }

  /**
   * A null template, which getTemplatesFromString returns when compilation fails, falls back to a
   * plain copy. That copy keeps imported nodes.
   */
  private int write(Node document, Templates xslTemplate, StreamResult result)
  {
    try
    {
      //Define our transformer...
      Transformer transformer = xslTemplate != null ?
                                  xslTemplate.newTransformer() :
                                  getTransformerFactory().newTransformer();

      //Setup Properties...
      Properties outputProps = new Properties();
      outputProps.put(OutputKeys.METHOD, "xml");
      outputProps.put(OutputKeys.INDENT, "yes");
      // Each indent key is honoured by the processor that uses its namespace. JAXP ignores
      // namespaced output keys that a processor doesn't recognise.
      outputProps.put("{http://xml.apache.org/xalan}indent-amount", "4");    //Xalan Identifier
      outputProps.put("{http://xml.apache.org/xslt}indent-amount",  "4");    //Xsl Identifier
      outputProps.put("encoding", "UTF-8");
      transformer.setOutputProperties(outputProps);

      //Do the transform...
      transformer.transform(new DOMSource(document), result);
      return setErrorCode(ERR_OK);
    }
    catch(Exception e)
    {
      logError(Util.stackTrace(e));
      return setErrorCode(ERR_WRITERERROR);
    }
  }

  /**
   * Returns the text associated with the passed-in Entry element.
   *
   * @param e the Entry element.
   */
  private String getTextFor(Element e)
  {
    // Only the first direct text child counts. A value interrupted by a comment or child element
    // returns just its first text run. CDATA sections are not TEXT_NODE, so a value held only in
    // CDATA reads as null.
    NodeList childs = e.getChildNodes();

    for (int i = 0; i < childs.getLength(); i++)
    {
      Node t = childs.item(i);
      if (t.getNodeType() == Node.TEXT_NODE)
        return t.getNodeValue();
    }

    return null;
  }

  /**
   * Removes all text data for a specified node.
   *
   * @param n node to have value text removed from.
   */
  private void removeValue(Element n)
  {
    // Removes every child, comments included, not only text.
    while (n.hasChildNodes())
      n.removeChild(n.getLastChild());
  }

  /**
   * This method returns the value for the given name within the specified section.
   *
   * @param section The section header that contains the value.
   * @param name The value name.
   */
  public synchronized String getValueFor(String section, String name)
  {
    _singleSection[0] = section;
    return getValueFor(_singleSection, name);
  }

  /**
   * This method returns the value for the given name within the specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location
   *        of the section header.
   * @param name The name of the value whose value we want.
   */
  public synchronized String getValueFor(String[] sectionPath, String name)
  {
    return getValueFor(sectionPath, name, null);
  }

  /**
   * This method returns the value for the given name within the specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location
   *        of the section header.
   * @param name The name of the value whose value we want.
   * @param fTokens A Map containing function tokens that can be invoked by name.
   */
  public synchronized String getValueFor(String[] sectionPath, String name, Map fTokens)
  {
    //Try to get the section...
    Element section = getSectionFor(sectionPath, false);

    //If we didn't get a section...
    if (section == null)
      return null;

    //At this point  we have a section. Look through sections for an entry with this name
    NodeList children = section.getChildNodes();
    int numChildren = children.getLength();

    for (int i = 0; i < numChildren; i++)
    {
      //Get the node. If this is an element node, then get its name & value
      Node temp = children.item(i);
      if (temp.getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element)temp;

        //If this is an Entry element, then try to get its name
        if (e.getTagName().equalsIgnoreCase(ENTRY_TAG))
        {
          //See if we got a name.  if so & this name is the one we want, return the value
          if (name.equalsIgnoreCase(e.getAttribute(NAME_ATT_TAG)))
          {
            setErrorCode(ERR_OK);
            // The first entry with this name, ignoring case, wins. Sub-sections are not searched.
            return expandText(getTextFor(e), fTokens);
          }
        } //if-entry
      } //if-element_node
    } //for (int i = 0; i < numChildren; i++)

    //If we made it this far, then we did not find the entry
    setErrorCode(ERR_ENTRYNOTFOUND);
    return null;
  }

  /**
   * This method returns the string value of the specified XPath expression.
   *
   * @param xpath The location of the text expected.
   */
  public synchronized String getValueForXPath(String xpath)
  {
    XObject result = null;

    try
    {
      result = XPathAPI.eval(getDocument().getDocumentElement(), xpath);
      // Returns the string value of the result. An invalid expression gives null.
      return result == null ? null : result.toString();
    }
    catch (TransformerException e)
    {
      return null;
    }
  }

  /**
   * This method returns an array containing all values within a specified section.
   *
   * @param section The section from which to retrieve all values.
   */
  public synchronized ConfigEntry[] getAllEntriesFor(String section)
  {
    _singleSection[0] = section;
    return getAllEntriesFor(_singleSection);
  }

  /**
   * This method returns an array containing all values within a specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location
   *        of the section header.
   */
  public synchronized ConfigEntry[] getAllEntriesFor(String[] sectionPath)
  {
    return getAllEntriesFor(sectionPath, (Map)null);
  }

  /**
   * This method returns an array containing all values within a specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location
   *        of the section header.
   */
  public synchronized ConfigEntry[] getAllEntriesFor(String[] sectionPath, Map fTokens)
  {
    //Get the section. If we didn't get one, then return null for a section that
    //was not found.
    return getAllEntriesForCommon(getSectionFor(sectionPath, false), fTokens);
  }

  /**
   * This method returns an array containing all values within a specified XPath expression.
   *
   * @param xpath The XPath expression to retrieve all values from.
   */
  public synchronized ConfigEntry[] getAllEntriesForXPath(String xpath)
  {
    return getAllEntriesForXPath(xpath, (Map)null);
  }

  /**
   * This method returns the XML associated with a specified XPath expression.
   *
   * @param xpath The location of the node to get the XML from.
   */
  public synchronized String getSectionAsText(String xpath)
  {
    try
    {
      StringWriter sw = new StringWriter();
      // The xpath is placed inside a double-quoted select attribute, so it must not contain a
      // double quote. The output omits the XML declaration.
      String xslt = SUBSECTION_PRE + xpath + SUBSECTION_POST;

      //Do the transform...
      write(getDocument(),
            getTemplatesFromString(xslt),
            new StreamResult(sw));

      sw.close();
      return sw.toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * This method returns the XML associated with a specified XSL expression.
   *
   * @param xsl The xsl to apply to the document.
   */
  public synchronized String getSectionAsTextFromXsl(String xsl)
  {
    try
    {
      StringWriter sw = new StringWriter();

      //Do the transform...
      write(getDocument(),
            getTemplatesFromString(xsl),
            new StreamResult(sw));

      sw.close();
      return sw.toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * This method returns an array containing all values within a specified XPath expression.
   *
   * @param xpath The XPath expression to retrieve all values from.
   */
  public synchronized ConfigEntry[] getAllEntriesForXPath(String xpath, Map fTokens)
  {
    return getAllEntriesForCommon(getSectionForXPath(xpath), fTokens);
  }

  private synchronized ConfigEntry[] getAllEntriesForCommon(Element section, Map fTokens)
  {
    //Check to see if we found our section. If not, return null for sections not found
    if (section == null)
      return null;

    //We found it, so copy all of its entries into an array. We only try to
    //get the entries, not sub-sections
    List list = new ArrayList();
    NodeList children = section.getChildNodes();
    Node temp;
    int numChildren = children.getLength();

    for (int i = 0; i < numChildren; i++)
    {
      //If this node is an element, then it may be an entry
      temp = children.item(i);
      if (temp.getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element)temp;

        //If the current element is an Entry, then copy its value into the array
        if (e.getTagName().equalsIgnoreCase(ENTRY_TAG))
        {
          list.add(new ConfigEntry(e.getAttribute(NAME_ATT_TAG),
                                   expandText(getTextFor(e), fTokens)));
        } //if entry node
      } //if we're at an element node
    } //for (int i = 0; i < numChildren; i++)

    //Ok, we have it in the array, so convert & return
    setErrorCode(ERR_OK);
    // toArray with the zero-length template allocates an array of the exact type and size.
    return (ConfigEntry[])list.toArray(_configEntryTemplate);
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param section The section that contains the name we're looking for.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized String[] getAllValuesFor(String section, String name)
  {
    _singleSection[0] = section;
    return getAllValuesFor(_singleSection, name);
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location of
   *        the section header.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized String[] getAllValuesFor(String[] sectionPath, String name)
  {
    return getAllValuesFor(sectionPath, name, null);
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location of
   *        the section header.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized String[] getAllValuesFor(String[] sectionPath, String name, Map fTokens)
  {
    return getAllValuesForCommon(getAllEntriesFor(sectionPath, name, fTokens));
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param xPath The location of the section to return all entry values from.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized String[] getAllValuesForXPath(String xPath, String name)
  {
    return getAllValuesForCommon(getAllEntriesForXPath(xPath, name));
  }

  private synchronized String[] getAllValuesForCommon(ConfigEntry[] entries)
  {
    //If we didn't get section(s), then return an empty array for sections
    //not found
    if (entries == null)
      return new String[0];

    //Copy the value for all found values into the array
    String[] values = new String[entries.length];
    for (int i = 0; i < entries.length; i++)
      values[i] = entries[i].getValue();

    //Return the array of values
    return values;
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param section The section that contains the name we're looking for.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized ConfigEntry[] getAllEntriesFor(String section, String name)
  {
    _singleSection[0] = section;
    return getAllEntriesFor(_singleSection, name);
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location of
   *        the section header.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized ConfigEntry[] getAllEntriesFor(String[] sectionPath, String name)
  {
    return getAllEntriesFor(sectionPath, name, null);
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param sectionPath An array of Strings defining the hierarchical location of
   *        the section header.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized ConfigEntry[] getAllEntriesFor(String[] sectionPath, String name, Map fTokens)
  {
    //Try to get the section...
    return getAllEntriesForCommon(getSectionFor(sectionPath, false), name, fTokens);
  }

  /**
   * This method returns an array containing the values for the specified
   * name within the specified section.
   *
   * @param xPath The location of the section to return all entry values from.
   * @param name The name whose values are to be added to the return array.
   */
  public synchronized ConfigEntry[] getAllEntriesForXPath(String xPath, String name)
  {
    return getAllEntriesForCommon(getSectionForXPath(xPath), name, (Map)null);
  }

  private synchronized ConfigEntry[] getAllEntriesForCommon(Element section, String name, Map fTokens)
  {
    //Check to see if we found our section. If not, return null for sections not found
    if (section == null)
      return null;

    //Iterate through all entries in the section and add the ones with the name we want
    List list = new ArrayList();
    NodeList children = section.getChildNodes();
    Node temp;
    int numChildren = children.getLength();

    for (int i = 0; i < numChildren; i++)
    {
      //If this node is an element, then it may be an entry
      temp = children.item(i);
      if (temp.getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element)temp;

        //If the current element is an Entry, then copy its value into the array
        //if it has the name we want
        if (e.getTagName().equalsIgnoreCase(ENTRY_TAG))
        {
          if (name.equalsIgnoreCase(e.getAttribute(NAME_ATT_TAG)))
          {
            list.add(new ConfigEntry(e.getAttribute(NAME_ATT_TAG),
                                     expandText(getTextFor(e), fTokens)));
          } //if names equal
        } //if entry node
      } //if we're at an element node
    } //for (int i = 0; i < numChildren; i++)

    //Ok, we have it in the array, so convert & return
    setErrorCode(ERR_OK);
    return (ConfigEntry[])list.toArray(_configEntryTemplate);
  }

  /**
   * This method returns all entries in the specified hierarchical section as
   * a Properties object. It is a simple matter to iterate the Properties'
   * property name/value pairs.
   *
   * @param section The section to return in a Properties object.
   */
  public synchronized Properties getPropertiesFor(String section)
  {
    _singleSection[0] = section;
    return getPropertiesFor(_singleSection);
  }

  /**
   * This method returns all entries in the specified hierarchical section as
   * a Properties object. It is a simple matter to iterate the Properties'
   * property name/value pairs.
   *
   * @param sectionPath An array of Strings containing the section header.
   */
  public synchronized Properties getPropertiesFor(String[] sectionPath)
  {
    return getPropertiesFor(sectionPath, null);
  }

  /**
   * This method returns all entries in the specified hierarchical section as
   * a Properties object. It is a simple matter to iterate the Properties'
   * property name/value pairs.
   *
   * @param sectionPath An array of Strings containing the section header.
   */
  public synchronized Properties getPropertiesFor(String[] sectionPath, Map fTokens)
  {
    return getPropertiesForCommon(getAllEntriesFor(sectionPath, fTokens), fTokens);
  }

  /**
   * This method returns all entries in the specified hierarchical section as
   * a Properties object. It is a simple matter to iterate the Properties'
   * property name/value pairs.
   *
   * @param xPath The section to return in a Properties object.
   */
  public synchronized Properties getPropertiesForXPath(String xPath)
  {
    return getPropertiesForCommon(getAllEntriesForXPath(xPath), (Map)null);
  }

  private synchronized Properties getPropertiesForCommon(ConfigEntry[] entries, Map fTokens)
  {
    Properties props = new Properties();

    for (int i = 0; entries != null && i < entries.length; i++)
    {
      // Names here are case-sensitive, unlike the lookups elsewhere, so "Key" and "key" are both
      // kept. An exact duplicate makes the whole result null, with ERR_DUPLICATENAMES.
      if (props.put(entries[i].getName(), expandText(entries[i].getValue(), fTokens)) != null)
      {
        setErrorCode(ERR_DUPLICATENAMES);
        return null;
      }
    }

    return props;
  }

  /**
   * This method returns an array containing all of the names of the sections
   * within the hierarchy picked to filter to.
   *
   * @param section The hierarchical section whose section names are to
   *        be returned.
   */
  public synchronized String[] getAllSectionNamesFor(String section)
  {
    _singleSection[0] = section;
    return getAllSectionNamesFor(_singleSection);
  }

  /**
   * This method returns an array containing all of the names of the sections
   * within the hierarchy picked to filter to.
   *
   * @param sectionPath The hierarchical section whose section names are to
   *        be returned.
   */
  public synchronized String[] getAllSectionNamesFor(String[] sectionPath)
  {
    //Try to get the section. If we didn't find one, then return null
    Element section = getSectionFor(sectionPath, false);
    if (section == null)
      return null;

    //Ok, we got one, so go and iterage its children looking for other sections
    List list = new ArrayList();
    NodeList children = section.getChildNodes();
    Node temp;
    int numChildren = children.getLength();
    for (int i = 0; i < numChildren; i++)
    {
      //If we have a node...
      temp = children.item(i);
      if (temp.getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element)temp;

        //If this is a section, then copy its name into the array
        if (e.getTagName().equalsIgnoreCase(SECTION_TAG))
          list.add(e.getAttribute(NAME_ATT_TAG));
      }
    } //for i

    //Ok, we have it in the array, so convert & return
    setErrorCode(ERR_OK);
    return (String[])list.toArray(_stringTemplate);
  }

  /**
   * This method adds a new value for a name within the specified hierarchical
   * section. This method will never overwrite an existing value, even if the
   * name or value are identical.
   *
   * @param section The hierarchical section name whose value is to be added
   *        Cannot be null.
   * @param name The name of the entry to be added. Cannot be null.
   * @param value The actual value of the name-value pair added.
   */
  public synchronized int addNewEntryFor(String section, String name, String value)
  {
    _singleSection[0] = section;
    return addNewEntryFor(_singleSection, name, value);
  }

  /**
   * This method sets the specified System property to the getValueFor(String[] section, String entry)
   * 
   * @param section       String specifing section which contains the entry.
   * @param entry         String specifing entry which contains the value.
   * @param systemKey     String specifing the property to replace.
   */
  public int setSystemPropertyFor(String section, String entry, String systemKey)
  {
    _singleSection[0] = section;
    return setSystemPropertyFor(_singleSection, entry, systemKey);
  }

  /**
   * This method sets the specified System property to the getValueFor(String[] section, String entry)
   * 
   * @param section       String array specifing section path which contains the entry.
   * @param entry         String specifing entry which contains the value.
   * @param systemKey     String specifing the property to replace.
   */
  public int setSystemPropertyFor(String[] section, String entry, String systemKey)
  {
    String thisValue = getValueFor(section, entry);
    if(thisValue != null)
    {
      System.setProperty(systemKey, thisValue);
      return setErrorCode(ERR_OK);
    }
      return setErrorCode(ERR_ENTRYNOTFOUND);
  }
  
  /**
   * This method adds a new value for a name within the specified hierarchical
   * section. This method will never overwrite an existing value, even if the
   * name or value are identical.
   *
   * @param sectionPath An array of Strings defining the hierarchical section
   *        whose value is to be added. Cannot be null.
   * @param name The name of the entry to be added. Cannot be null.
   * @param value The actual value of the name-value pair added.
   */
  public synchronized int addNewEntryFor(String[] sectionPath, String name, String value)
  {
    //Make sure we have the state needed to make changes to the DOM...
    if (isValid() == false)
      return getErrorCode();

    //Try to get the hierarchical section to add the entry to. This will create
    //it if it is not found. This method will always set the error code,
    //so just return that value...
    return addNewEntryForCommon(getSectionFor(sectionPath, true), name, value);
  }

  /**
   * This method adds a new value for a name within the specified hierarchical
   * section. This method will never overwrite an existing value, even if the
   * name or value are identical.
   *
   * @param xPath The location of the section to add the new entry to.
   * @param name The name of the entry to be added. Cannot be null.
   * @param value The actual value of the name-value pair added.
   */
  public synchronized int addNewEntryForXPath(String xPath, String name, String value)
  {
    //Make sure we have the state needed to make changes to the DOM...
    if (isValid() == false)
      return getErrorCode();

    //Try to get the section to add the entry to. If it is not found,
    //return a section not found error...
    Element section = getSectionForXPath(xPath);
    if (section == null)
      return Configuration.ERR_SECTIONSNOTFOUND;
    else
      return addNewEntryForCommon(section, name, value);
  }

  private synchronized int addNewEntryForCommon(Element section, String name, String value)
  {
    //Make sure we have the state needed to make changes to the DOM...
    if (isValid() == false)
      return getErrorCode();

    //We got a section, so add a new entry into it
    //Add to the end of the current list of entries
    Element newElement = getDocument().createElement(ENTRY_TAG);
    newElement.setAttribute(NAME_ATT_TAG, name);
    newElement.appendChild(getDocument().createTextNode(value));
    section.appendChild(newElement);
    return setErrorCode(ERR_OK);
  }

  /**
   * This method either sets the value for the specified entry within the
   * specified hierarchical section. If the entry does not exist, it will be
   * added. In the case of multiply defined entries, the first one will be
   * overwritten with the new value and all others left alone.
   *
   * @param section Designates the hierarchical section name to search for the
   *        specified entry.
   * @param name The name of the entry whose value will either be added to the
   *        section or one whose value will be overwritten.
   * @param value The actual value of the name-value pair added.
   */
  public synchronized int setEntryFor(String section, String name, String value)
  {
    _singleSection[0] = section;
    return setEntryFor(_singleSection, name, value);
  }

  /**
   * This method either sets the value for the specified entry within the
   * specified hierarchical section. If the entry does not exist, it will be
   * added. In the case of multiply defined entries, the first one will be
   * overwritten with the new value and all others left alone.
   *
   * @param sectionPath An array of Strings defining the hierarchical section name
   *        to search for the specified entry.
   * @param name The name of the entry whose value will either be added to the
   *        section or one whose value will be overwritten.
   * @param value The actual value of the name-value pair added.
   */
  public synchronized int setEntryFor(String[] sectionPath, String name, String value)
  {
    //Make sure we have the state needed to make changes to the DOM...
    if (isValid() == false)
      return getErrorCode();

    //Try to get the section we need to add the entry too. This will create
    //it if it is not found...
    Element section = getSectionFor(sectionPath, true);

    //At this point  we have a section. Look through sections for an entry with this name
    NodeList children = section.getChildNodes();
    int numChildren = children.getLength();

    for (int i = 0; i < numChildren; i++)
    {
      //Get the node. If this is an element node, then get its name & value
      Node temp = children.item(i);
      if (temp.getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element)temp;

        //If this is an Entry element, then inspect further...
        if (e.getTagName().equalsIgnoreCase(ENTRY_TAG))
        {
          //See if this is the element to replace
          if (name.equalsIgnoreCase(e.getAttribute(NAME_ATT_TAG)))
          {
            //Yes # 1 - Remove existing value...
            removeValue(e);

            //Yes # 2 - Insert the new value...
            e.appendChild(getDocument().createTextNode(value));
            return setErrorCode(ERR_OK);
          }
        } //if-entry
      } //if-element_node
    }

    //If we made it this far, then we must need to add this entry
    Element newElement = getDocument().createElement(ENTRY_TAG);
    newElement.setAttribute(NAME_ATT_TAG, name);
    newElement.appendChild(getDocument().createTextNode(value));
    section.appendChild(newElement);
    return setErrorCode(ERR_OK);
  }

  /**
   * This method removes the first occurance of an entry whose name matches
   * <CODE>name</CODE> within in a given section. If no such instance exists,
   * this method will set its error code accordingly and perform no changes
   * to the configuration data.
   *
   * @param section The section name to get the entries from
   * @param name The name of the entry to remove.
   */
  public synchronized int removeEntryFor(String section, String name)
  {
    _singleSection[0] = section;
    return removeEntryFor(_singleSection, name);
  }

  /**
   * This method removes the first occurance of an entry whose name matches
   * <CODE>name</CODE> within in a given section. If no such instance exists,
   * this method will set its error code accordingly and perform no changes
   * to the configuration data.
   *
   * @param sectionPath The hierarchical section name to get the entries from.
   *        Cannot be null.
   * @param name The name of the entry to remove. Cannot be null.
   */
  public synchronized int removeEntryFor(String[] sectionPath, String name)
  {
    //Make sure we have the state needed to make changes to the DOM...
    if (isValid() == false)
      return getErrorCode();

    //Try to get the section to remove the entry from. If not found, a
    //section not found error is returned...
    return removeEntryForCommon(getSectionFor(sectionPath, false), name);
  }

  /**
   * This method removes the first occurance of an entry whose name matches
   * <CODE>name</CODE> within in a given section. If no such instance exists,
   * this method will set its error code accordingly and perform no changes
   * to the configuration data.
   *
   * @param xPath The hierarchical Xpath section name to get the entries from.
   *        Cannot be null.
   * @param name The name of the entry to remove. Cannot be null.
   */
  public synchronized int removeEntryForXPath(String xPath, String name)
  {
    //Make sure we have the state needed to make changes to the DOM...
    if (isValid() == false)
      return getErrorCode();

    //Try to get the section to remove the entry from. If not found, a
    //section not found error is returned...
    return removeEntryForCommon(getSectionForXPath(xPath), name);
  }

  private synchronized int removeEntryForCommon(Element section, String name)
  {
    if (section == null)
    {
      return Configuration.ERR_SECTIONSNOTFOUND;
    }

    //Ok, we got the the section. Now iterate its values and delete the one
    //that has <CODE>name</CODE>
    NodeList entries = section.getChildNodes();
    int numEntries = entries.getLength();

    for (int i = 0; i < numEntries; i++)
    {
      //Get the node. If this is an element node, then get its name & value
      Node temp = entries.item(i);
      if (temp.getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element)temp;

        //If this is an Entry element, then inspect further...
        if (e.getTagName().equalsIgnoreCase(ENTRY_TAG))
        {
          //See if this is the element to remove
          if (name.equalsIgnoreCase(e.getAttribute(NAME_ATT_TAG)))
          {
            // Returning right after the removal keeps the live NodeList's shrinking from affecting
            // the loop.
            section.removeChild(temp);
            return setErrorCode(ERR_OK);
          }
        }
      }
    }

    //We didn't find it
    return setErrorCode(ERR_ENTRYNOTFOUND);
  }

  /**
   * This method expands function tokens in the given text. Each token starts
   * with '~' followed by the function name; the rest of the text after the
   * first following space is passed as the function argument. Functions are
   * looked up in fTokens, then in the common functions, then in the preloaded
   * functions. The expanded text is then checked for a "[section] entry ="
   * reference, which is replaced by that entry's value.
   *
   * @param key The string to be expanded.
   * @param fTokens Function tokens for tokenized values.
   */
  public String expandText(String key, Map fTokens)
  {
    // Null becomes "", so an entry with no text reads as empty rather than null.
    if (key == null)
      return "";

    //Does the key contain a token?
    if (key.indexOf(FUNCTION_CHAR) == -1)
      return key;

    // Lets getMethodObjectPairFor look in fTokens without a null check.
    if (fTokens == null)
      fTokens = Collections.EMPTY_MAP;

    //Attempt to expand the function tokens, starting with the right-most token...
    int lastTokenIdx;
    int priorAmtIdx;

    Stack stack = new Stack();

    //Separate the function name from the argument. This is done by looking for
    //the first space character after the function name...
    while ((lastTokenIdx = key.lastIndexOf(FUNCTION_CHAR)) != -1)
    {
      String functionName = null;
      String functionArgument = null;

      // The name ends at the first space. With no space, the rest of the text is the name and the
      // argument is empty.
      priorAmtIdx = key.indexOf(' ', lastTokenIdx + 1);
      if (priorAmtIdx != -1)
      {
        functionName = key.substring(lastTokenIdx + 1, priorAmtIdx);
        functionArgument = key.substring(priorAmtIdx + 1);
      }
      else
      {
        functionName = key.substring(lastTokenIdx + 1);
        functionArgument = "";
      }

      //Get the function object pair...
      Object[] function = getMethodObjectPairFor(functionName, fTokens);

      if (function != null)
      {
        Method f = (Method)function[0];
        Object o = function[1];

        try
        {
          // The function receives one String argument. StringBuffer.append turns a null result
          // into the text "null".
          stack.push(f.invoke(o, new Object[] {functionArgument}));
        }
        catch(Exception e)
        {
          // A function that throws leaves its token text in place, from the '~' to the end of what
          // remains.
          stack.push(key.substring(lastTokenIdx));
        }
      }
      else
        stack.push(key.substring(lastTokenIdx));

      key = key.substring(0, lastTokenIdx);
    }

    //Put the remaining text in front of the expanded parts and join them...
    stack.push(key);

    StringBuffer result = new StringBuffer();
    while (stack.isEmpty() == false)
      result.append(stack.pop());


    //Perform section/entry replacement as part of expandText...
    return getEntryFor(result.toString());
  }

  /**
   * This method returns a function denoted by the specified name. That is, it
   * first searches the local function map to see if a function is defined for
   * that name. If not, its common function map is searched and if not found
   * there, the preloaded function map is searched for the function name.
   *
   * @param functionName The name of the function to return.
   * @param fTokens The local function map to search.
   */
  private Object[] getMethodObjectPairFor(String functionName, Map fTokens)
  {
    // Lookup order is the call's fTokens, then this instance's common functions, then the
    // preloaded ones. fTokens must not be null here.
    Object arg = fTokens.get(functionName);

    if (arg == null)
      arg = _commonFunctions.get(functionName);

    if (arg == null)
      arg = _preloadedFunctions.get(functionName);

    return (Object[])arg;
  }

  /**
   * This method creates a new hierarchical configuration section with a name
   * of <CODE>section</CODE>.
   *
   * @param sectionPath An array of strings defining the hierarchical section to
   *        be created. The last name is the new section; the others must
   *        already exist.
   */
  public synchronized int addSection(String[] sectionPath)
  {
    String sectionName;
    Element section;

    //Make sure we got a valid section in the first place. This can be null
    //here!
    if ((sectionPath == null) ||
        (sectionPath.length == 0) ||
        ((sectionPath.length == 1) && (sectionPath[0].length() == 0)))
    {
      // Unlike getSectionFor, an empty path is rejected here, since the root itself can't be
      // added.
      return Configuration.ERR_SECTIONSNOTFOUND;
    }
    else
    {
      //We got some paths, so split off the last one and try to get its
      //predecessor. If the predecessor cannot be found, then it is an error...
      String[] predecessors = new String[sectionPath.length - 1];
      System.arraycopy(sectionPath, 0, predecessors, 0, sectionPath.length - 1);

      //Split off the right-most name
      sectionName = sectionPath[sectionPath.length - 1];

      //Try to get the section. If the section isn't end of path, we don't want
      //to create it
      section = getSectionFor(predecessors, false, true);
      // bMustExist stops the parent search at the first imported element, so the new section goes
      // under a local parent.
      if (section == null)
        return setErrorCode(ERR_SECTIONSNOTFOUND);
      else
        return addSectionForCommon(section, sectionName);
    }
  }

  /**
   * This method creates a new hierarchical configuration section whose
   * name is given by <CODE>section</CODE>.
   *
   * @param xPath An XPath expression defining the parent of the new section
   *        to be created.
   * @param section The name of the hierarchical configuration section to be
   *        created.
   */
  public synchronized int addSectionForXPath(String xPath, String section)
  {
    //Make sure we have the state needed to make changes to the DOM...
    if (isValid() == false)
      return getErrorCode();

    //Try to get the section we need to add to. We don't want to create it
    //if it isn't found, because then it's not really a section! Just return
    //a SECTION_NOT_FOUND error if not found...
    Element sectionNode = getSectionForXPath(xPath);
    if (sectionNode == null)
      return Configuration.ERR_SECTIONSNOTFOUND;

    //We got the section node to add the new section to. It is whose name is
    //given by <CODE>section</CODE>
    return addSectionForCommon(sectionNode, section);
  }

  private synchronized int addSectionForCommon(Element sectionNode, String section)
  {
    //Create the new section and add to the end of the list of subsections.
    Element newSection = getDocument().createElement(SECTION_TAG);
    newSection.setAttribute(NAME_ATT_TAG, section);
    // There is no duplicate check. A second section of the same name is appended, and path lookups
    // always find the first one.
    sectionNode.appendChild(newSection);
    return setErrorCode(ERR_OK);
  }

  /**
   * This method returns the specified hierarchical configuration section. If
   * it cannot be found, then a null is returned and <CODE>getErrorCode()</CODE>
   * will return an error value indicating the section was not found.
   *
   * @param sectionPath An array of Strings defining the hierarchical section
   *        to be returned. A zero-length or null array will return the root
   *        section.
   * @param bCreate Specifies if this should create the section(s)
   *                when required.
   */
  protected Element getSectionFor(String[] sectionPath, boolean bCreate)
  {
    return getSectionFor(sectionPath, bCreate, false);
  }

  /**
   * This method returns the specified hierarchical configuration section. If
   * it cannot be found, then a null is returned and <CODE>getErrorCode()</CODE>
   * will return an error value indicating the section was not found.
   *
   * @param sectionPath An array of Strings defining the hierarchical section
   *        to be returned. A zero-length or null array will return the root
   *        section.
   * @param bCreate Specifies if this should create the section(s)
   *                when required.
   * @param bMustExist Specifies if the search stops at the first imported
   *                element even when not creating.
   */
  protected Element getSectionFor(String[] sectionPath, boolean bCreate, boolean bMustExist)
  {
    Element found;

    //If we didn't get a sectionPath, return the root.
    if ((sectionPath == null) || (sectionPath.length == 0) ||
        ((sectionPath.length == 1) && (sectionPath[0].length() == 0)))
    {
      // Null, an empty array, or a single empty name all mean the root element. The error code is
      // left as it was.
      return getDocument().getDocumentElement();
    }

    //We got a sectionPath, so search for it.
    //Start at the root...
    found = getDocument().getDocumentElement();

    //Iterate through all sections looking for the section requested...
    for (int i = 0; i < sectionPath.length; i++)
    {
      //Get all of the child nodes for the current found element
      //and search them for a matching section name...
      NextNode : {
        NodeList children = found.getChildNodes();
        int numChildren = children.getLength();
        for (int j = 0; j < numChildren; j++)
        {
          //Get the node.
          Node temp = children.item(j);

          //If this is an element node, then get its name & see if it is the
          //section we are looking for...
          if (temp.getNodeType() != Node.ELEMENT_NODE)
            continue;

          // The name match is tested before the imported check below. So when creating, or with
          // bMustExist, the search covers the local sections and only the first imported element.
          // A same-named section further among the imports is not found, and with bCreate a local
          // one is made instead. Local sections are the ones the write filter keeps.
          Element e = (Element)temp;

          //If this is the Section element we want...
          if (e.getTagName().equalsIgnoreCase(SECTION_TAG) &&
              sectionPath[i].equalsIgnoreCase(e.getAttribute(NAME_ATT_TAG)))
          {
            if (i == (sectionPath.length - 1))
            {
              setErrorCode(ERR_OK);
              return e;
            }
            else
            {
              // Descend into the match. Leaving the labelled block skips the not-found handling
              // below for this level.
              found = e;
              break NextNode;
            }
          }

          //When creating or when the section must exist, the search stops at
          //the first imported element...
          if ((bCreate==true || bMustExist==true) && ("yes".equalsIgnoreCase(e.getAttribute(IMPORTED_ATT_TAG))))
            break;
        }

        //If we didn't find the section, then we must need to create it...
        if (bCreate == false)
        {
          // When not creating, the first missing path part ends the search.
          setErrorCode(ERR_SECTIONSNOTFOUND);
          return null;
        }
        else
        {
          Element newSection = getDocument().createElement(SECTION_TAG);
          newSection.setAttribute(NAME_ATT_TAG, sectionPath[i]);
          // Where the first imported section is a sibling, the new section goes just ahead of it,
          // so local sections stay together before the imports. Otherwise it is appended.
          found.insertBefore(newSection, (_firstImport != null && _firstImport.getParentNode() == found) ? _firstImport : null);    //Keeps new sections ahead of the imported ones.
          if (i == (sectionPath.length - 1))
          {
            setErrorCode(ERR_OK);
            return newSection;
          }
          else
          {
            found = newSection;
          }
        }
      }
    }

    //We didn't find it
    setErrorCode(ERR_SECTIONSNOTFOUND);
    return null;
  }

  /**
   * This method returns the specified hierarchical configuration section. If
   * it cannot be found, then a null is returned and <CODE>getErrorCode()</CODE>
   * will return an error value indicating the section was not found.
   *
   * @param xPath An XPath expression defining the hierarchical section
   *        to be returned. A zero-length or null expression will return the root
   *        section
   */
  protected Element getSectionForXPath(String xPath)
  {
    Element root = getDocument().getDocumentElement();
    Element section;
    Node temp;
    int errorCode = Configuration.ERR_SECTIONSNOTFOUND;

    //Did the user just want the root?
    if ((xPath != null) && (xPath.length() != 0))
    {
      section = null;

      //No, they wanted a section. Search all sections for matching section...
      try
      {
        temp = XPathAPI.selectSingleNode(root, xPath);
        // Only element results count. An XPath that selects an attribute or a text node gives
        // null.
        if ((temp != null) && (temp.getNodeType() == Node.ELEMENT_NODE))
        {
          errorCode = Configuration.ERR_OK;   //No error
          section = (Element)temp;
        }
      }
      catch (TransformerException e)
      {
        errorCode = Configuration.ERR_SECTIONSNOTFOUND;
        section = null;
      }

      setErrorCode(errorCode);
      return section;
    }
    else
      return root;      //Yes, so return the root
  }

  /**
   * This method gets the error code from the last performed operation on this object.
   *
   * @return - Error code that otherwise be displayed by a static class' error table.
   */
  public synchronized int getErrorCode()
  {
    return _errorCode;
  }

  /**
   * This protected method sets the errorCode for this object on request from the derived classes.
   *
   * @param errorCode - The int error specific for this class.
   */
  protected synchronized int setErrorCode(int errorCode)
  {
    _errorCode = errorCode;
    return _errorCode;
  }

  /**
   * This method returns <code>true</code> if the configuration data is considered valid.
   * That is, the configuration data: 1.) Exists; 2.) Can be parsed; 3.) Has required/correct data.
   *
   * @return Returns the valid state of this object.
   */
  public boolean isValid()
  {
    return _isValid;
  }

  /**
   * This method returns <code>true</code> if the file read in by the parse
   * methods was XML. Otherwise, returns <code>false</code> for text.
   */
  public boolean isFileXML()
  {
    return _isFileXML;
  }

  /**
   * This protected method provides for setting the valid state related to the consistency of this configuration data.
   * This method can be used by derived classes to modify/update the valid state.
   *
   * @param valid - Determines if this should be a valid configuration or not.
   * @return Returns the valid state after the set operation.
   */
  protected boolean setValid(boolean valid)
  {
    _isValid = valid;
    return _isValid;
  }

  /**
   * This method returns this Configuration's document. Use with caution...
   */
  public synchronized Document getDocument()
  {
    return _doc;
  }

  /**
   * This method sets this Configuration's document. Use with caution...
   */
  protected synchronized boolean setDocument(Document doc)
  {
    _doc = doc;
    return true;
  }

  /**
   * Created once and reused for every template and transformer this instance builds.
   */
  protected TransformerFactory getTransformerFactory()
  {
    //Do we already have it?
    if (_tFactory != null)
      return _tFactory;

    //We don't, so return an instance...
    _tFactory = TransformerFactory.newInstance();
    return _tFactory;
  }

  /**
   * Compiled once, on the first write.
   */
  protected Templates getFilterXSL()
  {
    //Do we already have it?
    if (_filterXSL != null)
      return _filterXSL;

    //We don't, so create it...
    _filterXSL = getTemplatesFromString(INCLUDE_FILTER_TEXT);
    return _filterXSL;
  }

  protected Templates getTemplatesFromString(String s)
  {
    Templates templates = null;
    
    try
    {
      templates = getTransformerFactory().newTemplates(new StreamSource(new StringReader(s)));
    }
    catch (TransformerConfigurationException e)
    {
      // A template that does not compile yields null.
      templates = null;
    }

    return templates;
  }

  /**
   * Built once per instance and reused by every later parse and by the default constructor.
   * Returns null if no builder can be made.
   */
  protected DocumentBuilder getDocumentBuilder()
  {
    //Do we already have it?
    if (_docBuilder != null)
      return _docBuilder;

    //We don't, so construct it.
    if (_dFactory == null)
    {
      _dFactory = DocumentBuilderFactory.newInstance();
      _dFactory.setNamespaceAware(true);

      //Don't resolve external entities or load external DTDs...
      try
      {
        _dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        _dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        _dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (ParserConfigurationException e)
      {
        //The parser doesn't support these features; keep its defaults.
      }
    }

    try
    {
      _docBuilder = _dFactory.newDocumentBuilder();
      _docBuilder.setErrorHandler(null);
    }
    catch (ParserConfigurationException e)
    {
      return null;
    }

    return _docBuilder;
  }

  /**
   * This method attempts to parse the configuration data from a [r]eader presumably in xml format.
   */
  protected boolean parseXML(Reader r)
  {
    return parseXML(new InputSource(r));
  }

  protected boolean parseXML(InputStream in)
  {
    return parseXML(new InputSource(in));
  }

  protected boolean parseXML(InputSource in)
  {
    try
    {
      setDocument(getDocumentBuilder().parse(in));
      setErrorCode(ERR_OK);
      setValid(true);

      return true;
    }
    catch (Exception e)
    {
      xmlParsingError = _fileName == null ?
                          "XML PARSING ERROR FOR CONFIGURATION:  " + e.getMessage() :
                          "XML PARSING ERROR WHILE READING <" + _fileName + ">:  " + e.getMessage();

      setErrorCode(ERR_PARSERERROR);
      setValid(false);
      return false;
    }
  }

  /**
   * This method attempts to parse the configuration data from a [f]ile name presumably in xml format.
   */
  protected boolean parseXML(String f)
  {
    try
    {
      File file = new File(f);

      if (file.exists()) {
        // Parsing by URL gives the parser a base location for relative references inside the file.
        String platformDependentURL = file.toURL().toString();
        setDocument(getDocumentBuilder().parse(platformDependentURL));
        setErrorCode(ERR_OK);
        setValid(true);
        return true;
      }
      else
      {
        // A missing file sets the error code here but throws nothing.
        xmlParsingError = "XML PARSING ERROR:  Could not find configuration <" + f + ">.";
      }
    }
    catch (Exception e)
    {
      xmlParsingError = "XML PARSING ERROR WHILE READING <" + f + ">:  " + e.getMessage();
    }

    setErrorCode(ERR_PARSERERROR);
    setValid(false);
    return false;
  }

  /**
   * This method attempts to read the configuration from an InputStream.  Obviously, we ignore whether it's XML...
   */
  protected void parseText(InputStream in)
  {
    Reader r;

    try
    {
      //The file is encoded as ISO 8859-1. Always. So, map to correct code page
      //so we can read it correctly. Close when we're done, since we won't be
      //needing it anymore...
      r = new InputStreamReader(in, "8859_1");
      parseText(r);
      r.close();
      r = null;
    }
    catch (Exception e)
    {
      setErrorCode(ERR_PARSERERROR);
    }
  }

  protected void parseText(Reader reader)
  {
    //std vars
    Element root;
    Element rover;
    Element tempSection;
    Element tempEntry;

    String tempString;
    boolean firstLine = true;
    String[] nameVal = new String[2];

    //Setup the document...
    try
    {
      setDocument(getDocumentBuilder().newDocument());
      root = getDocument().createElement(CONFIGURATION_TAG);
      getDocument().appendChild(root);
      rover = root;
      BufferedReader source = new BufferedReader(reader);
      boolean foundSections = false;

      //Go ahead & read the file...
      while ((tempString = source.readLine()) != null)
      {
        //Check to make sure its not an attempt to handle two file types
        if(firstLine == true)
        {
          // The XML parse has already failed, so a file that declares itself XML is rejected
          // rather than read as text.
          if(tempString.contains("<?xml") == true)
          {
            setErrorCode(ERR_PARSERERROR);
            setValid(false);
            return;
          }
          firstLine = false;
        }

        //If this is a comment...
        if (isCommentLine(tempString) == true)
        {
          // Comments attach to the current section, or to the root before any section. Lines that
          // are neither comment, section nor entry are dropped.
          rover.appendChild(getDocument().createComment(getComment(tempString)));
          continue;
        }
        else if (isNewSection(tempString) == true)
        {
          foundSections = true;

          //If this is a new section...
          tempSection = getDocument().createElement(SECTION_TAG);
          tempSection.setAttribute(NAME_ATT_TAG, getSectionName(tempString));
          // Sections always go under the root, so the text format has no nesting.
          root.appendChild(tempSection);
          rover = tempSection;
          continue;
        }
        else if (isNewEntry(tempString) == true)
        {
          //If it looks like a new entry have "=" somewhere within a line
          foundSections = true;

          //Place the entry in the document
          //Separate the name value pair
          getEntryNameValuePair(tempString, nameVal);
          tempEntry = getDocument().createElement(ENTRY_TAG);
          tempEntry.setAttribute(NAME_ATT_TAG, nameVal[0]);
          tempEntry.appendChild(getDocument().createTextNode(nameVal[1]));
          // Entries before the first section go under the root, and later ones under the most
          // recent section.
          rover.appendChild(tempEntry);
          continue;
        }
      }

      //If we got here, then its pretty likely that we've succeeded in setting up the
      //document. However the file may be empty, so check this...
      setErrorCode(ERR_OK);
      // A file with only comments and blank lines has no sections or entries. It is invalid even
      // though the error code is ERR_OK.
      setValid(foundSections);
      return;
    }
    catch (IOException e)
    {
      setErrorCode(ERR_PARSERERROR);
      setValid(false);
      return;
    }
    catch (Exception e)
    {
      textParsingError = _fileName == null ?
                           "TEXT PARSING ERROR:  " + e.getMessage() :
                           "TEXT PARSING ERROR WHILE READING <" + _fileName + ">:  " + e.getMessage();

      setErrorCode(ERR_PARSERERROR);
      setValid(false);
      return;
    }
  }

  private boolean isCommentLine(String tempString)
  {
    for (int i = 0; i < tempString.length(); i++)
    {
      char c = tempString.charAt(i);
      if (Character.isWhitespace(c) == false)
      {
        return ((c == ';') || (c == '#')) ? true : false;
      }
    }

    // Blank and whitespace-only lines count as comments, so they are kept as comment nodes.
    return true;    //kludge: empty line, treat as a comment...
  }

  private String getComment(String line)
  {
    int idxSemi = line.indexOf(';');
    int idxPound = line.indexOf('#');

    // A blank line has neither marker and becomes a one-space comment.
    if ((idxSemi == -1) && (idxPound == -1))
      return MINIMAL_COMMENT;

    if (idxSemi == -1)
      idxSemi = Integer.MAX_VALUE;

    if (idxPound == -1)
      idxPound = Integer.MAX_VALUE;

    // Returns the text after the earlier of ';' and '#'. For example, "  ; path list" gives " path
    // list", leading space included.
    return line.substring(Math.min(idxSemi, idxPound) + 1);
  }

  private boolean isNewSection(String tempString)
  {
    // A line with '=' is never a section.
    if (tempString.indexOf('=') != -1)
      return false;

    String temp = tempString.toLowerCase().trim();
    // "[Main]" and "<Main>" are sections. A '<' line does not count when it starts like one of
    // this class's own XML tags or holds an XML comment marker.
    if (((temp.startsWith("[")) && (tempString.indexOf(']') != -1)) ||
        ((temp.startsWith("<")) && (tempString.indexOf('>') != -1) && (temp.contains("name=\"") == false) &&
         (temp.startsWith("<entry") == false) && (temp.startsWith("<section") == false) &&
         (temp.startsWith("<configuration") == false) && (temp.contains("<!--") == false) &&
         (temp.contains("-->") == false)))
    {
      return true;
    }

    return false;
  }

  private boolean isNewEntry(String tempString)
  {
    String temp = tempString.trim().toLowerCase();
    if (tempString.indexOf('=') != -1)
    {
      // A bracketed line that contains '=' is neither section nor entry, so parseText drops it.
      if (temp.startsWith("[") && tempString.indexOf(']') != -1)
        return false;
      else if (temp.startsWith("<") && tempString.indexOf('>') != -1)
        return false;
      else
        return true;
    }

    return false;
  }

  private String getSectionName(String tempString)
  {
    int startIdx;
    int endIdx;

    // A '[' anywhere in the line takes precedence over '<'. "[ Main ]" gives "Main".
    if ((startIdx = tempString.indexOf('[')) != -1)
      endIdx = tempString.indexOf(']');
    else if ((startIdx = tempString.indexOf('<')) != -1)
      endIdx = tempString.indexOf('>');
    else
      return null;

    return tempString.substring(startIdx + 1, endIdx).trim();
  }

  private void getEntryNameValuePair(String tempString, String[] nameVal)
  {
    int index = tempString.indexOf('=');
    if (index == -1)
    {
      nameVal[1] = null;
      nameVal[0] = null;

      return;
    }

    // The line is split at the first '=' only. "a = b=c" gives name "a" and value "b=c".
    nameVal[0] = tempString.substring(0, index).trim();
    nameVal[1] = tempString.substring(index + 1).trim();
  }

  public void setLastModifiedTime(String path)
  {
    // File.lastModified gives 0 for a missing file.
    lastModifiedTime = (new File(path)).lastModified();
  }
  

  public long getLastModifiedTime()
  {
    return lastModifiedTime;
  }

  public String[] getConfigurations()
  {
    return configurations;
  }
  
  /**
   * Replaces text of the form "[Section] Entry =" or "<Section> Entry =", with optional spaces
   * before the bracket and after the '=', by that entry's value. Any other text comes back
   * unchanged. A missing section or entry gives null. The value found is itself passed through
   * expandText without the caller's fTokens. Any exception during the scan is logged, and the text
   * is returned as given.
   */
  private String getEntryFor(String key)
  {
    try
    {
      if (key == null)
        return key;

      char c;
      int start = 0;
      int end = -1;

      while((c = key.charAt(start)) == ' ')
        start++;

      if (c == '[')
        end = key.indexOf(']');
      else if (c == '<')
        end = key.indexOf('>');

      if (end == -1)
        return key;

      int last = key.length() - 1;

      while((c = key.charAt(last)) == ' ')
        last--;

      if (c != '=')
        return key;

      String section = null;
      String entry = null;
      section = key.substring(start + 1, end).trim();
      entry = key.substring(end + 1, last).trim();

      if ((section != null) && (entry != null))
        return getValueFor(section, entry);

    }
    catch(Exception e)
    {
      logError(Util.stackTrace(e));
    }

    return key;
  }

  /**
   * Logger.getLevel returns only a level set on this logger itself, not an inherited one. Without
   * such a level, messages go to System.err.
   */
  private static void logError(String log4jMessage)
  {
    if (Util.isValidString(log4jMessage) == false)
      return;

    //If log4j could not be loaded or has no level set, just dump to
    //System.err instead.
    if ((log != null) && (((Logger)log).getLevel() != null))
      ((Logger)log).error(log4jMessage);
    else
      System.err.println(log4jMessage);
  }

  public String getXMLForXPath(String xPath)
  {
    Element e = getSectionForXPath(xPath);

    if(e != null)
    {
      try
      {
        Transformer transformer = getTransformerFactory().newTransformer();

        Properties outputProps = new Properties();
        outputProps.put(OutputKeys.METHOD, "xml");
        outputProps.put(OutputKeys.INDENT, "yes");
        outputProps.put("{http://xml.apache.org/xalan}indent-amount", "4");    //Xalan Identifier
        outputProps.put("{http://xml.apache.org/xslt}indent-amount",  "4");    //Xsl Identifier
        outputProps.put("encoding", "UTF-8");
        transformer.setOutputProperties(outputProps);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        //Do the transform...
        transformer.transform(new DOMSource(e), new StreamResult(bo));
        bo.close();
        return new String(bo.toByteArray(), "UTF-8");   // return
      }
      catch(Exception ex)
      {
        return "";
      }
    }
    else
      return "";
  }
}
