/*
 * Extends the SOAP XML marshaller so that outgoing documents and incoming text can each pass
 * through an optional XSLT stylesheet, compiled into Templates held per instance. Marshalling
 * builds the document with buildMarshalledDoc, then either writes it directly with outputXML or
 * transforms it with the marshaller template. Unmarshalling parses the text, transforms it when an
 * unmarshaller template is set, and hands the result to setDocument. The four setters compile
 * stylesheets from text or files, and a null template means that direction is passed through
 * unchanged.
 */
package com.zendator.messaging.data.marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/***********************************************************************************
 * Class used to implement marshalling for a Java DSIMessage by expaching on the
 * marshalling provide by the SOAPXMLDSIMessageMarshaller. This class utilizes
 * XSLT Templates to modifiy the filter rules for marshalling and unmarshalling
 * objects. The Templates are on a per instance basis.
 *
 * Binary attachments are marshalled by encoding them in base64.
 ***********************************************************************************/

public class XSLTTemplateDSIMessageMarshaller extends SOAPXMLDSIMessageMarshaller_V_2_1
{
	/* Marshaller methods. */
	protected String getXMLText()
	{
		try
		{
			buildMarshalledDoc();

			// With no stylesheet compiled, the built document is written unchanged; a missing file
			// given to setMarshallerFilename leads here too.
			if (_marshallerTemplate == null)
			{
				return (outputXML(_g_doc));
			}
			try
			{
				// A new Transformer is made on each call from the shared Templates, since a
				// Transformer holds per-run state while Templates can be reused.
				Transformer t = _marshallerTemplate.newTransformer();

				// These properties override the stylesheet's own output settings for method,
				// indenting and encoding.
				Properties prop = new Properties();
				prop.put("method", "xml");
				prop.put("indent", "yes");
				prop.put("{http://xml.apache.org/xalan}indent-amount", "4");
				prop.put("{http://xml.apache.org/xslt}indent-amount", "4");
				prop.put("encoding", "UTF-8");
				t.setOutputProperties(prop);

				DOMSource domSource = new DOMSource(_g_doc);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				StreamResult streamResult = new StreamResult(bos);

				t.transform(domSource, streamResult);

				bos.close();

				String tmpXMLText = new String(bos.toByteArray(), "ISO8859_1");

				bos = null;

				return (tmpXMLText);
			}
			catch (Exception e)
			{
				// Handled below: a failed transform gives no marshalled text.
				throw (e);
			}
		}
		catch (Exception e)
		{
			// Any failure in building or transforming is printed here and the caller gets null
			// rather than an exception.
			e.printStackTrace();
		}
		return (null);
	}

	/* Helper method. */
	protected String getXMLTextDOM()
	{
		try
		{
			buildMarshalledDoc();

			if (_marshallerTemplate == null)
			{
				return (outputXML(_g_doc));
			}
			try
			{
				// Transforms into a new DOM instead of a stream, so outputXML formats the result
				// the same way as in the untransformed case.
				Document tempDoc = getDocumentBuilder().newDocument();
				Transformer transformer = _marshallerTemplate.newTransformer();
				DOMSource domSource = new DOMSource(_g_doc);
				DOMResult domResult = new DOMResult(tempDoc);
				transformer.transform(domSource, domResult);
				transformer = null;

				String tmpXMLText = outputXML(tempDoc);

				return (tmpXMLText);
			}
			catch (Exception e)
			{
				// Handled below: a failed transform gives no marshalled text.
				throw (e);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return (null);
	}

	protected Element createAttachmentElement(String attachmentName)
	{
		/* Call super to build the element without the data. */
		Element attachmentElement = super.createAttachmentElement(attachmentName);

		/* Build a child element with the data. */
		Element e = _g_doc.createElement(DATA_TAG);

		String dataString = null;

		// Binary attachments are base64 encoded so their bytes can be held as XML text; text
		// attachments go into the DATA element as they are.
		if (_message.isAttachmentBinaryType(attachmentName) == true)
		{
			dataString = Base64.encodeToString(_message.getAttachmentBinary(attachmentName), true);
		}
		else
		{
			dataString = _message.getAttachment(attachmentName);
		}

		/* Add the attachment data to the element. */
		e.appendChild(_g_doc.createTextNode(dataString));

		/* Add the data element to the attachment element. */
		attachmentElement.appendChild(e);

		return attachmentElement;
	}

	protected void setXMLText(String xmlText) throws Exception
	{
		// Parses the incoming text into a DOM first so the unmarshaller stylesheet can work on it
		// as a source tree.
		Document tempDoc = getDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(xmlText
				.getBytes("ISO8859-1"))));

		Document outputDoc = null;

		if (_unmarshallerTemplate != null)
		{
			outputDoc = getDocumentBuilder().newDocument();
			Transformer transformer = _unmarshallerTemplate.newTransformer();
			DOMSource domSource = new DOMSource(tempDoc);
			DOMResult domResult = new DOMResult(outputDoc);
			transformer.transform(domSource, domResult);

			tempDoc = null;

			transformer = null;
		}
		else
		{
			// Without an unmarshaller template the parsed document goes to setDocument as it is.
			outputDoc = tempDoc;
		}
		tempDoc = null;

		setDocument(outputDoc);
	}

	public void setMarshallerText(String marshallerText) throws Exception
	{
		// The text is kept even when it fails to compile; the template is then cleared and the
		// error rethrown, so a failed call never leaves an earlier stylesheet active.
		_marshallerText = marshallerText;

		try
		{
			_marshallerTemplate = getTransformerFactory().newTemplates(new StreamSource(new StringReader(marshallerText)));

		}
		catch (Exception e)
		{
			_marshallerTemplate = null;

			throw e;
		}
	}

	public void setMarshallerFilename(String marshallerFilename) throws Exception
	{
		_marshallerFilename = marshallerFilename;

		try
		{
			// A missing file is not an error: the template is cleared and marshalling falls back
			// to the built document without any transform.
			if ((new File(marshallerFilename)).exists())
			{
				_marshallerTemplate = getTransformerFactory().newTemplates(new StreamSource(marshallerFilename));
			}
			else
			{
				_marshallerTemplate = null;
			}
		}
		catch (Exception e)
		{
			_marshallerTemplate = null;

			throw e;
		}
	}

	public void setUnmarshallerText(String unmarshallerText) throws Exception
	{
		_unmarshallerText = unmarshallerText;

		try
		{
			_unmarshallerTemplate = getTransformerFactory().newTemplates(new StreamSource(new StringReader(unmarshallerText)));

		}
		catch (Exception e)
		{
			_unmarshallerTemplate = null;

			throw e;
		}
	}

	public void setUnmarshallerFilename(String unmarshallerFilename) throws Exception
	{
		// Works like setMarshallerFilename: a missing file clears the unmarshaller template
		// without an error, and a compile failure clears it and rethrows.
		_unmarshallerFilename = unmarshallerFilename;

		try
		{
			if ((new File(unmarshallerFilename)).exists())
			{
				_unmarshallerTemplate = getTransformerFactory().newTemplates(new StreamSource(unmarshallerFilename));
			}
			else
			{
				_unmarshallerTemplate = null;
			}
		}
		catch (Exception e)
		{
			_unmarshallerTemplate = null;

			throw e;
		}
	}

	/* Class constant. */
	protected static final String DATA_TAG = "DATA";

	/* Member variables. */
	protected String _marshallerText;

	protected String _marshallerFilename;

	/**
	 * Compiled marshaller stylesheet; null means outgoing documents are not transformed.
	 */
	protected Templates _marshallerTemplate;

	protected String _unmarshallerText;

	protected String _unmarshallerFilename;

	/**
	 * Compiled unmarshaller stylesheet; null means incoming documents are used as parsed.
	 */
	protected Templates _unmarshallerTemplate;
}
