package com.zendator.idsewps.attachment;

import com.zendator.messaging.data.marshaller.SOAPMIMEDSIMessageMarshaller;

/**
 * The attachment-carrying marshaller, first in the default list: messages with their
 * attachments in the SOAP MIME form.
 */
public class EWPSAttachmentMarshaller extends SOAPMIMEDSIMessageMarshaller {

	public EWPSAttachmentMarshaller() {
		super();
	}
}
