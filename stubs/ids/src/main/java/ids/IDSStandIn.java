/*
 * Stand-in for the document server (IDS), which can't be had here. Built on the project's own
 * messaging classes, it answers each request from its input: the request's variables, rowsets and
 * attachments back with RESULTS=SUCCESS or, when REQTYPE is missing, an ERRORS row for DM12010
 * (a code errors.xml holds). Over HTTP it listens at the http.url of the properties file given
 * (the web service's message.properties) and answers on the same connection. It also starts an
 * ActiveMQ broker and a GreenMail mail server and answers on JMS, IBM MQ (over the MQ stand-in),
 * MSMQ (over the MSMQ stand-in) and mail through the project's queue factories in server mode,
 * each with the settings of its section in ids.ini.
 */
package ids;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.activemq.broker.BrokerService;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.ZendatorMsgUtil;
import com.zendator.messaging.data.DSIMessage;
import com.zendator.messaging.data.marshaller.DSIMessageMarshaller;
import com.zendator.util.config.Configuration;

public class IDSStandIn {

	/** Every request answered, oldest first. */
	public final BlockingQueue<DSIMessage> received = new LinkedBlockingQueue<DSIMessage>();

	/** The queue settings of each transport, from ids.ini. */
	public static final Configuration TRANSPORTS = new Configuration(IDSStandIn.class.getResourceAsStream("/ids.ini"));
	private static final String[] QUEUE_SECTIONS = { "JMS", "JMSMQ", "MQ", "MSMQ", "Mail" };

	private HttpServer http;
	private BrokerService broker;
	private GreenMail mail;
	private final List<Thread> servers = new ArrayList<Thread>();
	private volatile boolean running;

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "message.properties")) {
			props.load(in);
		}
		new IDSStandIn().start(props);
		System.out.println("IDS stand-in answering at " + props.getProperty("http.url"));
	}

	public void start(Properties props) throws IOException {
		URI url = URI.create(props.getProperty("http.url", "http://localhost:49152/"));
		http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		http.createContext("/", this::answerHttp);
		http.start();

		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		try {
			for (String connector : TRANSPORTS.getValueFor("Broker", "urls").split(",")) {
				broker.addConnector(connector.trim());
			}
			broker.start();
		} catch (Exception e) {
			throw new IOException(e);
		}
		Properties mailServer = TRANSPORTS.getPropertiesFor("MailServer");
		mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(Integer.parseInt(mailServer.getProperty("smtp.port")), "localhost", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(Integer.parseInt(mailServer.getProperty("pop3.port")), "localhost", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		for (String address : mailServer.getProperty("users").split(",")) {
			String login = address.substring(0, address.indexOf('@'));
			mail.setUser(address, login, login);
		}

		running = true;
		for (String section : QUEUE_SECTIONS) {
			Thread server = new Thread(() -> serve(TRANSPORTS.getPropertiesFor(section)), "IDS " + section);
			server.setDaemon(true);
			server.start();
			servers.add(server);
		}
	}

	public void stop() throws Exception {
		running = false;
		for (Thread server : servers) {
			server.join();
		}
		http.stop(0);
		mail.stop();
		broker.stop();
	}

	/** Takes each request from the input queue and puts the answer on the output queue. */
	private void serve(Properties props) {
		try {
			DSIMessageQueueFactory factory = (DSIMessageQueueFactory) Class.forName(props.getProperty("queuefactory.class")).newInstance();
			factory.setServerMode();
			factory.setProperties(props);
			DSIMessageQueue input = factory.createMessageQueue(DSIMessageQueueFactory.INPUTQUEUE);
			DSIMessageQueue output = factory.createMessageQueue(DSIMessageQueueFactory.OUTPUTQUEUE);
			DSIMessageMarshaller marshaller = ZendatorMsgUtil.getMarshallerFor(props);
			while (running) {
				Object wire = input.getMessage(null, 500, 1);
				if (wire != null) {
					DSIMessage request = new DSIMessage();
					marshaller.unmarshall(wire, request);
					output.setProperties(input.getProperties());
					output.putMessage(null, marshaller.marshall(answer(request)));
				}
			}
			input.close();
			output.close();
			factory.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DSIMessage answer(DSIMessage request) {
		received.add(request);
		DSIMessage reply = new DSIMessage();
		reply.setRequestType(request.getRequestType());
		reply.setUniqueID(request.getUniqueID());
		reply.addAllMsgVarsFrom(request);
		reply.addAllAttachmentsFrom(request);
		if (request.getMsgVar("REQTYPE") == null) {
			reply.errorMsg(2, "DM12010", new String[] { "VARIABLE", "REQTYPE" });
		} else {
			reply.setMsgVar("RESULTS", "SUCCESS");
		}
		System.out.println("IDS stand-in answered REQTYPE=" + request.getMsgVar("REQTYPE") + " (" + Thread.currentThread().getName() + ")");
		return reply;
	}

	/** The message is the request's Content-Type and body; the reply's MIME headers become the response's. */
	private void answerHttp(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String wire = (contentType == null) ? body : "Content-Type: " + contentType + "\r\n\r\n" + body;
		DSIMessageMarshaller marshaller = marshallerFor(wire);
		DSIMessage request = new DSIMessage();
		marshaller.unmarshall(wire, request);

		String reply = (String) marshaller.marshall(answer(request));
		int bodyStart = reply.indexOf("\r\n\r\n");
		if (bodyStart != -1) {
			for (String header : reply.substring(0, bodyStart).replaceAll("\r\n[ \t]+", " ").split("\r\n")) {
				int colon = header.indexOf(':');
				exchange.getResponseHeaders().add(header.substring(0, colon), header.substring(colon + 1).trim());
			}
		}
		byte[] out = ((bodyStart == -1) ? reply : reply.substring(bodyStart + 4)).getBytes(ISO_8859_1);
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	static DSIMessageMarshaller marshallerFor(Object wire) {
		for (DSIMessageMarshaller marshaller : ZendatorMsgUtil.getMarshallersForClassNames(null)) {
			if (marshaller.isType(wire)) {
				return marshaller;
			}
		}
		return ZendatorMsgUtil.getDefaultMarshaller();
	}
}
