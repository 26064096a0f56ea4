/*
 * Runs the packaged WAR under Jetty and calls its DocumakerService ports as a SOAP client, with an
 * IDSStandIn server started from the classpath message.properties. Each test builds its payload
 * with request(): two plain VARs, a two-row LANES rowset and a 5000-byte DOC attachment in one
 * DSIMSG. Most tests check the reply with assertEchoed. Jetty, the IDS server and the base URL are
 * static and shared by all tests, so tests that count received messages clear ids.received first.
 */
package com.oracle.webservices.documaker;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zendator.messaging.data.DSIMessage;

import ids.IDSStandIn;

/**
 * The WAR as Jetty runs it, with the IDS stand-in listening where message.properties points.
 */
public class DocumakerServiceIT {

	/**
	 * Filled in start() with (byte)(i * 31), so byte 1 is 31 and byte 9 is 279 - 256 = 23. A lost
	 * or zero-filled attachment therefore no longer compares equal.
	 */
	static final byte[] BINARY = new byte[5000];
	static Server jetty;
	static IDSStandIn ids;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		Properties props = new Properties();
		// The IDS server is started with whatever endpoints these settings hold.
		try (InputStream in = DocumakerServiceIT.class.getResourceAsStream("/message.properties")) {
			props.load(in);
		}
		ids = new IDSStandIn();
		ids.start(props);

		jetty = new Server(0);
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		// The WAR must already be packaged under target, so these tests only run after the build
		// has produced it.
		webapp.setWar("target/documaker.war");
		jetty.setHandler(webapp);
		jetty.start();
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
		for (int i = 0; i < BINARY.length; i++) {
			BINARY[i] = (byte) (i * 31);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		ids.stop();
	}

	static VAR var(String name, String value) {
		VAR var = new VAR();
		var.setNAME(name);
		var.setContent(value);
		return var;
	}

	/**
	 * Without REQTYPE, idsErrorsAreLookedUpInErrorsXml expects error DM12010. The 10000 ms timeout
	 * travels with every request; the unanswered-call test allows 20000 ms, twice this value.
	 */
	static DoCallIDSRequest request(boolean withReqtype) {
		MSGVARS vars = new MSGVARS();
		if (withReqtype) {
			vars.getVAR().add(var("REQTYPE", "SSS"));
		}
		vars.getVAR().add(var("USERID", "demo"));
		ROWSET rowset = new ROWSET();
		rowset.setNAME("LANES");
		// Rows are numbered from 1, giving lane 1 and lane 2; assertEchoed reads list index 1, the
		// second row.
		for (int i = 1; i <= 2; i++) {
			ROW row = new ROW();
			row.setNUM(i);
			row.getVAR().add(var("ID", "lane " + i));
			rowset.getROW().add(row);
		}
		vars.getROWSET().add(rowset);
		Attachment attachment = new Attachment();
		attachment.setName("DOC");
		attachment.setContent(new DataHandler(new ByteArrayDataSource(BINARY, "application/octet-stream")));
		DSIMSG dsimsg = new DSIMSG();
		dsimsg.setMSGVARS(vars);
		dsimsg.getAttachment().add(attachment);
		DoCallIDSRequest request = new DoCallIDSRequest();
		request.setSchemaVersion("1.0");
		request.setTimeoutMillis(10000);
		request.setDSIMSG(dsimsg);
		return request;
	}

	/**
	 * Returns the first VAR with that exact name, or null if none matches.
	 */
	static String value(MSGVARS vars, String name) {
		for (VAR var : vars.getVAR()) {
			if (var.getNAME().equals(name)) {
				return var.getContent();
			}
		}
		return null;
	}

	/**
	 * Checks that USERID, the LANES rowset with its second row's ID, and the DOC attachment come
	 * back byte for byte. This proves the reply carries the request's content and not only a
	 * result code.
	 */
	static void assertEchoed(DoCallIDSResponse response) throws Exception {
		MSGVARS vars = response.getDSIMSG().getMSGVARS();
		assertEquals("demo", value(vars, "USERID"));
		assertEquals("LANES", vars.getROWSET().get(0).getNAME());
		assertEquals("lane 2", vars.getROWSET().get(0).getROW().get(1).getVAR().get(0).getContent());
		Attachment attachment = response.getDSIMSG().getAttachment().get(0);
		assertEquals("DOC", attachment.getName());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		attachment.getContent().writeTo(content);
		assertTrue(Arrays.equals(BINARY, content.toByteArray()));
	}

	/**
	 * Binds port 0 to get a port the system just handed out, then closes the socket, so nothing
	 * listens there; the tests use it as an address where no server answers.
	 */
	static int unusedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static DocumakerServiceSoap11PortType soap11() throws Exception {
		return new DocumakerServiceSoap11(new URL(base + "DocumakerServiceSoap11?wsdl")).getDocumakerServiceSoap11Port();
	}

	@Test
	public void everyGeneratedClientCallsItsPortByUrl() throws Exception {
		// The ten service variants: SOAP 1.1 and 1.2, each as plain, MTOM, WSRM, AsyncBPEL and
		// WSRMAsyncBPEL. Class and port-getter names are built from each entry, e.g.
		// DocumakerServiceSoap12MTOM and getDocumakerServiceSoap12MTOMPort.
		for (String name : new String[] { "Soap11", "Soap11MTOM", "Soap11WSRM", "Soap11AsyncBPEL", "Soap11WSRMAsyncBPEL",
				"Soap12", "Soap12MTOM", "Soap12WSRM", "Soap12AsyncBPEL", "Soap12WSRMAsyncBPEL" }) {
			Class<?> service = Class.forName("com.oracle.webservices.documaker.DocumakerService" + name);
			Object client = service.getConstructor(URL.class).newInstance(new URL(base + "DocumakerService" + name + "?wsdl"));
			Object port = service.getMethod("getDocumakerService" + name + "Port").invoke(client);
			DoCallIDSResponse response = (DoCallIDSResponse) port.getClass().getMethod("doCallIDS", DoCallIDSRequest.class)
					.invoke(port, request(true));
			assertEquals(name, 0, response.getResults().getResult());
			assertEquals(name, "SUCCESS", value(response.getDSIMSG().getMSGVARS(), "RESULTS"));
			assertEchoed(response);
		}
	}

	@Test
	public void doCallIDSOverJmsMqAndMsmqNamedInProperties() throws Exception {
		Properties jmsSettings = TransportsIT.client("JMS");
		JMS jms = new JMS();
		jms.setQueuefactoryClass(jmsSettings.getProperty("queuefactory.class"));
		jms.setJmsInitialContextFactory(jmsSettings.getProperty("jms.initial.context.factory"));
		jms.setJmsProviderURL(jmsSettings.getProperty("jms.provider.URL"));
		jms.setJmsQcfName(jmsSettings.getProperty("jms.qcf.name"));
		jms.setJmsInputqueueConnectstring(jmsSettings.getProperty("jms.inputqueue.connectstring"));
		jms.setJmsOutputqueueConnectstring(jmsSettings.getProperty("jms.outputqueue.connectstring"));

		Properties mqSettings = TransportsIT.client("MQ");
		MQ mq = new MQ();
		mq.setQueuefactoryClass(mqSettings.getProperty("queuefactory.class"));
		mq.setMqQueueManager(mqSettings.getProperty("mq.queue.manager"));
		mq.setMqTcpipHost(mqSettings.getProperty("mq.tcpip.host"));
		mq.setMqTcpipPort(mqSettings.getProperty("mq.tcpip.port"));
		mq.setMqInputqueueName(mqSettings.getProperty("mq.inputqueue.name"));
		mq.setMqOutputqueueName(mqSettings.getProperty("mq.outputqueue.name"));

		Properties msmqSettings = TransportsIT.client("MSMQ");
		MSMQ msmq = new MSMQ();
		msmq.setQueuefactoryClass(msmqSettings.getProperty("queuefactory.class"));
		msmq.setMsmqServerName(msmqSettings.getProperty("msmq.server.name"));
		msmq.setMsmqInputqueueName(msmqSettings.getProperty("msmq.inputqueue.name"));
		msmq.setMsmqOutputqueueName(msmqSettings.getProperty("msmq.outputqueue.name"));

		// Fully qualified because java.util.Properties is imported under the same simple name.
		com.oracle.webservices.documaker.Properties[] transports = new com.oracle.webservices.documaker.Properties[3];
		for (int i = 0; i < transports.length; i++) {
			transports[i] = new com.oracle.webservices.documaker.Properties();
		}
		transports[0].setJMS(jms);
		transports[1].setMQ(mq);
		transports[2].setMSMQ(msmq);
		// One HTTP block at an unused port is shared by all three, so HTTP offers no route to IDS.
		// The count of exactly 1 in ids.received shows one message reached IDS for each pass.
		HTTP deadHttp = new HTTP();
		deadHttp.setHttpUrl("http://localhost:" + unusedPort() + "/");
		for (com.oracle.webservices.documaker.Properties transport : transports) {
			transport.setHTTP(deadHttp);
			ids.received.clear();
			DoCallIDSRequest request = request(true);
			request.setProperties(transport);
			DoCallIDSResponse response = soap11().doCallIDS(request);
			assertEquals(0, response.getResults().getResult());
			assertEchoed(response);
			assertEquals(1, ids.received.size());
		}

		// jms is the same object as transports[0]'s JMS block, so this change reaches the next
		// request; the test expects a fault whose message names jms.provider.URL.
		jms.setJmsProviderURL("failover:(" + jmsSettings.getProperty("jms.provider.URL") + ")");
		DoCallIDSRequest otherDirectory = request(true);
		otherDirectory.setProperties(transports[0]);
		try {
			soap11().doCallIDS(otherDirectory);
			fail("a naming service that the server does not name was used");
		} catch (DoCallIDSFault_Exception expected) {
			assertTrue(expected.getMessage().contains("jms.provider.URL"));
		}
	}

	@Test
	public void oneWayRequestReachesIDS() throws Exception {
		ids.received.clear();
		DoCallIDSRequest request = request(true);
		DoCallIDSOneWayRequest oneWay = new DoCallIDSOneWayRequest();
		oneWay.setSchemaVersion("1.0");
		oneWay.setDSIMSG(request.getDSIMSG());
		soap11().doCallIDSOneWay(oneWay);

		// Waits up to 20 seconds, since the one-way call can return before IDS has received
		// anything; null means nothing arrived.
		DSIMessage received = ids.received.poll(20, TimeUnit.SECONDS);
		assertNotNull(received);
		assertEquals("SSS", received.getMsgVar("REQTYPE"));
		// The rowset arrives flattened: row 1's ID is read under LANES1.ID, the rowset name
		// followed by the row number.
		assertEquals("lane 1", received.getMsgVar("LANES1.ID"));
	}

	@Test
	public void idsErrorsAreLookedUpInErrorsXml() throws Exception {
		DoCallIDSResponse response = soap11().doCallIDS(request(false));
		assertEquals(1, response.getResults().getResult());
		Error error = response.getResults().getErrors().getError().get(0);
		assertEquals("DM12010", error.getCode());
		assertEquals("Error", error.getSeverity());
		assertEquals("Request", error.getCategory());
		assertEquals("The request has no REQTYPE variable.", error.getDescription());
		assertEquals("Add a REQTYPE variable to the request's MSGVARS.", error.getDiagnosis().get(0).getRemedy());
		assertTrue(error.getDiagnosis().get(0).getCause().startsWith("The request names no request type"));
	}

	@Test
	public void invalidPayloadAndMissingIDSGiveFaults() throws Exception {
		DoCallIDSRequest invalid = request(true);
		// A VAR with a null name is what makes this payload fail validation.
		invalid.getDSIMSG().getMSGVARS().getVAR().add(var(null, "no name"));
		try {
			soap11().doCallIDS(invalid);
			fail("schema-invalid payload accepted");
		} catch (DoCallIDSFault_Exception expected) {
			assertEquals("Unable to validate request payload!", expected.getFaultInfo().getMessage());
		}

		DoCallIDSRequest unanswered = request(true);
		HTTP http = new HTTP();
		http.setHttpUrl("http://localhost:" + unusedPort() + "/");
		unanswered.setProperties(new com.oracle.webservices.documaker.Properties());
		unanswered.getProperties().setHTTP(http);
		long start = System.currentTimeMillis();
		try {
			soap11().doCallIDS(unanswered);
			fail("a request without IDS answered");
		} catch (DoCallIDSFault_Exception expected) {
			// Only the elapsed time is checked: the fault must arrive within 20000 ms, twice the
			// request's 10000 ms timeout.
			assertTrue(System.currentTimeMillis() - start < 20000);
		}
	}
}
