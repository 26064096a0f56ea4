/*
 * Integration tests that start one IDSStandIn for the whole class, then send a request over each
 * configured queue transport and check the reply it sends back. client() turns a server-side
 * section into client settings, call() sends one marshalled request and waits for the matching
 * reply, and assertRoundTrip() checks what comes back. start() must run before any test and stop()
 * after all of them.
 */
package com.oracle.webservices.documaker;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.ZendatorMsgUtil;
import com.zendator.messaging.data.DSIMessage;
import com.zendator.messaging.data.marshaller.DSIMessageMarshaller;

import ids.IDSStandIn;

/**
 * Each queue transport with the IDS stand-in answering in server mode.
 */
public class TransportsIT {

	static IDSStandIn ids;

	@BeforeClass
	public static void start() throws Exception {
		Properties http = new Properties();
		http.setProperty("http.url", "http://localhost:0/");
		ids = new IDSStandIn();
		ids.start(http);
	}

	@AfterClass
	public static void stop() throws Exception {
		ids.stop();
	}

	/** The stand-in's settings with its input and output swapped, as a client sees them. */
	static Properties client(String section) {
		Properties props = IDSStandIn.TRANSPORTS.getPropertiesFor(section);
		// Each pair names an input key and its output key, and swapping them makes the client
		// write to the queue the server reads from.
		for (String[] pair : new String[][] { { "jms.inputqueue.connectstring", "jms.outputqueue.connectstring" },
				{ "mq.inputqueue.name", "mq.outputqueue.name" }, { "msmq.inputqueue.name", "msmq.outputqueue.name" },
				{ "mail.input.queue", "mail.output.queue" } }) {
			String input = props.getProperty(pair[0]);
			// Only pairs whose input key is set are swapped, so a section such as MQ leaves the
			// JMS, MSMQ and mail pairs alone.
			if (input != null) {
				props.setProperty(pair[0], props.getProperty(pair[1]));
				props.setProperty(pair[1], input);
			}
		}
		// Mail sections get "client" as user and password in place of the server's values;
		// sections without these keys are left unchanged.
		for (String key : new String[] { "mail.input.user", "mail.input.password", "mail.output.user", "mail.output.password" }) {
			if (props.containsKey(key)) {
				props.setProperty(key, "client");
			}
		}
		return props;
	}

	static DSIMessage call(DSIMessageQueueFactory factory, Properties props, String reqtype) throws Exception {
		DSIMessageMarshaller marshaller = ZendatorMsgUtil.getMarshallerFor(props);
		// The output queue's getMessageID() after the put is what lets the input queue pick out
		// this request's reply.
		DSIMessageQueue output = factory.createMessageQueue(DSIMessageQueueFactory.OUTPUTQUEUE);
		DSIMessageQueue input = factory.createMessageQueue(DSIMessageQueueFactory.INPUTQUEUE);
		DSIMessage request = new DSIMessage();
		request.setMsgVar("REQTYPE", reqtype);
		request.setAttachment("DOC", new byte[] { 1, 2, 3 });
		// A return of 0 from putMessage is taken as success.
		assertEquals(0, output.putMessage(null, marshaller.marshall(request)));
		// The wait is bounded by the timeout argument 10000, so a silent server fails the
		// assertNotNull below instead of hanging the test.
		Object wire = input.getMessage(output.getMessageID(), 10000, 1);
		assertNotNull("no reply over " + props.getProperty("queuefactory.class"), wire);
		DSIMessage reply = new DSIMessage();
		marshaller.unmarshall(wire, reply);
		output.close();
		input.close();
		return reply;
	}

	static void assertRoundTrip(String section) throws Exception {
		Properties props = client(section);
		DSIMessageQueueFactory factory = ZendatorMsgUtil.getQueueFactory(props);
		DSIMessage reply = call(factory, props, section);
		factory.close();
		// The reply is expected to carry the section name back as REQTYPE, RESULTS of SUCCESS and
		// the 3-byte DOC attachment.
		assertEquals(section, reply.getMsgVar("REQTYPE"));
		assertEquals("SUCCESS", reply.getMsgVar("RESULTS"));
		assertEquals(3, reply.getAttachmentBinary("DOC").length);
	}

	@Test
	public void jms() throws Exception {
		assertRoundTrip("JMS");
	}

	@Test
	public void jmsOverIbmMq() throws Exception {
		assertRoundTrip("JMSMQ");
		// After the plain round trip, the same factory is closed and then used again, and the
		// second call must still get its reply.
		Properties props = client("JMSMQ");
		DSIMessageQueueFactory factory = ZendatorMsgUtil.getQueueFactory(props);
		call(factory, props, "first");
		factory.close();
		assertEquals("again", call(factory, props, "again").getMsgVar("REQTYPE"));
		factory.close();
	}

	@Test
	public void ibmMq() throws Exception {
		assertRoundTrip("MQ");
	}

	@Test
	public void msmq() throws Exception {
		assertRoundTrip("MSMQ");
	}

	@Test
	public void mail() throws Exception {
		assertRoundTrip("Mail");
	}

	@Test
	public void pooledFactoryCarriesTwoRequests() throws Exception {
		Properties props = client("JMS");
		// With pooling on, two calls share one factory, and the pooled connections are released
		// through closePooledConnections rather than factory.close().
		props.setProperty("pooling.enabled", "Y");
		DSIMessageQueueFactory factory = ZendatorMsgUtil.getQueueFactory(props);
		assertEquals("first", call(factory, props, "first").getMsgVar("REQTYPE"));
		assertEquals("second", call(factory, props, "second").getMsgVar("REQTYPE"));
		ZendatorMsgUtil.closePooledConnections(props);
	}

	@Test
	public void clientWithoutAnswerTimesOut() throws Exception {
		DSIMessageQueueFactory factory = ZendatorMsgUtil.getQueueFactory(client("JMS"));
		DSIMessageQueue input = factory.createMessageQueue(DSIMessageQueueFactory.INPUTQUEUE);
		long start = System.currentTimeMillis();
		// No request has this ID, so getMessage must return null with DSIMQERR_NOMSGRECEIVED, and
		// the 5000 bound checks that the 1000 timeout is not stretched.
		assertNull(input.getMessage("NO-SUCH-REQUEST", 1000, 1));
		assertEquals(DSIMessageQueue.DSIMQERR_NOMSGRECEIVED, input.getLastErrorCode());
		assertTrue(System.currentTimeMillis() - start < 5000);
		input.close();
		factory.close();
	}
}
