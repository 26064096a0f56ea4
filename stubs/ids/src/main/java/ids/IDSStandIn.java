/*
 * Stand-in for the document server (IDS), which can't be had here. Built on the project's own
 * messaging classes, it answers each request from its input: the request's variables, rowsets and
 * attachments back with RESULTS=SUCCESS or, when REQTYPE is missing, an ERRORS row for DM12010
 * (a code errors.xml holds). Over HTTP it listens at the http.url of the properties file given
 * (the web service's message.properties) and answers on the same connection.
 */
package ids;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendator.messaging.ZendatorMsgUtil;
import com.zendator.messaging.data.DSIMessage;
import com.zendator.messaging.data.marshaller.DSIMessageMarshaller;

public class IDSStandIn {

	/** Every request answered, oldest first. */
	public final BlockingQueue<DSIMessage> received = new LinkedBlockingQueue<DSIMessage>();

	private HttpServer http;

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
	}

	public void stop() {
		http.stop(0);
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
		System.out.println("IDS stand-in answered REQTYPE=" + request.getMsgVar("REQTYPE"));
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
