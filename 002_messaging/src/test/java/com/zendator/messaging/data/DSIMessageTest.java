/*
 * Unit tests of DSIMessage rowsets, error rows, merging of variables and attachments, Java
 * serialization and DSIMsgException codes. Rowsets are built by addMsgRec, which returns a stem
 * such as "LANE1.". addToMsgRec then stores NAME under that stem, so the value is read back as
 * "LANE1.NAME".
 */
package com.zendator.messaging.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.zendator.messaging.DSIMsgException;

public class DSIMessageTest {

	@Test
	public void rowsetsWhoseNamesShareAPrefix() {
		DSIMessage message = new DSIMessage();
		// The stem returned here is "LANE1.", as the reads of LANE1.ID below confirm.
		message.addToMsgRec(message.addMsgRec("LANE"), "ID", "lane one");
		message.addMsgRec("LANES");
		message.addMsgRec("LANES");
		message.addToMsgRec("LANES1.", "ID", "lanes one");
		// The stem is given in lower case yet must land in LANES2, so stems are matched regardless
		// of case.
		message.addToMsgRec("lanes2.", "ID", "lanes two");
		// LANE1. must reach the LANE rowset even though LANES, a longer name with the same prefix,
		// exists too.
		message.addToMsgRec("LANE1.", "NAME", "first lane");

		assertEquals("lane one", message.getMsgVar("LANE1.ID"));
		assertEquals("first lane", message.getMsgVar("LANE1.NAME"));
		assertEquals("lanes one", message.getMsgVar("LANES1.ID"));
		assertEquals("lanes two", message.getMsgVar("LANES2.ID"));
		// Two addMsgRec calls on LANES make its count "2", and no third row exists, so LANES3.ID
		// stays null.
		assertEquals("2", message.getMsgVar("LANES"));
		assertNull(message.getMsgVar("LANES3.ID"));

		DSIMessage laneOnly = new DSIMessage();
		laneOnly.addToMsgRec(laneOnly.addMsgRec("LANE"), "ID", "lane one");
		// LANES and ROAD were never created with addMsgRec here, and adding to them must not
		// disturb LANE1.ID.
		laneOnly.addToMsgRec("LANES1.", "ID", "wrong");
		laneOnly.addToMsgRec("ROAD1.", "ID", "wrong");
		assertEquals("lane one", laneOnly.getMsgVar("LANE1.ID"));
	}

	@Test
	public void errorMsgAddsErrorRowsAndInserts() {
		DSIMessage message = new DSIMessage();
		// The inserts come in name/value pairs, and the trailing "LINE" without a value does not
		// appear, leaving the DM10001 row as {FILE=a.xml}.
		assertTrue(message.errorMsg(2, "DM10001", new String[] { "FILE", "a.xml", "LINE" }));
		message.errorMsg(1, "DM10002", new String[0]);

		// Each errorMsg call adds a row to ERRORS, and MAXERRLEVEL keeps the highest level seen, 2
		// over 1.
		assertEquals("2", message.getMsgVar("ERRORS"));
		assertEquals("DM10001", message.getMsgVar("ERRORS1.CODE"));
		assertEquals("2", message.getMsgVar("ERRORS1.LEVEL"));
		assertEquals("{FILE=a.xml}", message.getRowsetFor("DM10001").get(0).toString());
		assertEquals("2", message.getMsgVar("MAXERRLEVEL"));
	}

	@Test
	public void mergingKeepsExistingValuesAndAppendsRows() {
		DSIMessage target = new DSIMessage();
		target.setMsgVar("A", "kept");
		target.addToMsgRec(target.addMsgRec("R"), "X", "1");
		DSIMessage source = new DSIMessage();
		source.setMsgVar("A", "ignored");
		source.setMsgVar("B", "added");
		source.addToMsgRec(source.addMsgRec("R"), "X", "2");
		source.setAttachment("DOC", new byte[] { 1, 2 });

		// Merging keeps the target's A, adds B and appends the source's R row after the target's
		// own, so it becomes R2.
		target.addAllMsgVarsFrom(source);
		target.addAllAttachmentsFrom(source);
		assertEquals("kept", target.getMsgVar("A"));
		assertEquals("added", target.getMsgVar("B"));
		assertEquals("2", target.getMsgVar("R2.X"));
		assertTrue(Arrays.equals(new byte[] { 1, 2 }, target.getAttachmentBinary("DOC")));
	}

	@Test
	public void externalizableRoundTrip() throws Exception {
		DSIMessage message = new DSIMessage();
		message.setRequestType("SSS");
		message.setMsgVar("A", "value");
		message.addToMsgRec(message.addMsgRec("R"), "X", "1");
		message.setAttachment("NOTE", "text");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The message goes through ObjectOutputStream and back, and the request type, variable,
		// rowset and text attachment must all survive.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(message);
		out.close();
		DSIMessage back = (DSIMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("SSS", back.getRequestType());
		assertEquals("value", back.getMsgVar("A"));
		assertEquals("1", back.getMsgVar("R1.X"));
		assertEquals("text", back.getAttachment("NOTE"));
	}

	@Test
	public void msgExceptionCodesAndTexts() {
		// toString() gives only the error text, while getMessage() adds the code in decimal and
		// the cause's message.
		DSIMsgException known = new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, new Exception("broken pipe"));
		assertEquals("(DSIJ) Queue error", known.toString());
		assertTrue(known.getMessage(), known.getMessage().startsWith("DSI Msg exception, code=49155, (DSIJ) Queue error"));
		assertTrue(known.getMessage(), known.getMessage().contains("broken pipe"));
		// A code outside the known set is reported as DSIMSGERR_UNKNOWN.
		assertEquals(DSIMsgException.DSIMSGERR_UNKNOWN, new DSIMsgException(0xC013).getErrorCode());
	}
}
