/*
 * Lets the commons-fileupload parser create each part as a MemoryFileItem, passing its four
 * arguments through unchanged.
 */
package com.zendator.messaging.data.marshaller;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;

public class MemoryFileItemFactory implements FileItemFactory
{
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName)
	{
		return new MemoryFileItem(fieldName,contentType,isFormField,fileName);
	}
}
