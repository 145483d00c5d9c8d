/*
 * Stand-in for the billing server that com.ralmetia.billingapi.j2me.Billing talks to; plain
 * Java SE, not MIDP code. It listens on the loopback address and answers Billing's requests
 * (prepare?gid=..&prod=init|purchase, step?txid=..[&sel=..|&pin=..]) with steps in the form
 * Billing parses. It never completes a payment: a charge goes through terms and a wait and
 * ends in cancel. Only a caller's own script(..) sets the next steps otherwise.
 * Billing's base URL names a host that does not exist; useAsHttpProxy() points the JVM's HTTP
 * proxy settings at this server, so Billing's requests arrive here.
 */
package billingserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BillingServer implements HttpHandler {

	/** The price list, as the options of a tariffs step. */
	public static final String PRICES = "<option id=\"coins100\">100 coins for 1.00 EUR</option>"
			+ "<option id=\"coins500\">500 coins for 4.00 EUR</option>";

	private static final String SYSTEM = " system=\"yes\"";

	private final HttpServer server;

	private final Vector script = new Vector();

	private int lastTxId;

	/** Starts the server on a free port of the loopback address. */
	public BillingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Sends the JVM's plain-HTTP requests, Billing's among them, to this server. */
	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		server.stop(0);
	}

	/** Makes the next step request (other than the ready fetch) answer a step of this type with these elements. */
	public synchronized void script(String type, String elements) {
		script.addElement(new String[] { type, elements });
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String step = answer(exchange.getRequestURI().getPath(), query == null ? "" : query);
		byte[] body = (step == null ? "not found" : step).getBytes("UTF-8");
		exchange.sendResponseHeaders(step == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String path, String query) {
		if (path.equals("/prepare")) {
			String txId = "tx" + (++lastTxId);
			if ("purchase".equals(param(query, "prod")))
				return step(SYSTEM, "select", txId, PRICES + "<currency>EUR</currency>");
			return step(SYSTEM, "select", txId, PRICES);
		}
		if (!path.equals("/step"))
			return null;
		String txId = param(query, "txid");
		String sel = param(query, "sel");
		if ("-1".equals(sel))
			return step(SYSTEM, "ok", txId, "<text id=\"uid\">user-" + txId + "</text>");
		if (!script.isEmpty()) {
			String[] next = (String[]) script.elementAt(0);
			script.removeElementAt(0);
			return step("", next[0], txId, next[1]);
		}
		if (sel != null && sel.indexOf('*') != -1)
			return step("", "tc", txId, "<text id=\"header\">Terms</text><text id=\"page\">You pay for "
					+ sel + " by your phone bill.</text><text id=\"ok\">Accept</text><text id=\"back\">Back</text>");
		if ("y".equals(sel))
			return step("", "wait", txId, "<text id=\"header\">Payment</text><text id=\"page\">Please wait.</text>");
		return step("", "cancel", txId, "<text id=\"page\">The payment was not made.</text>");
	}

	private static String step(String typeAttributes, String type, String txId, String elements) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<step><type" + typeAttributes + ">" + type
				+ "</type><txid>" + txId + "</txid>" + elements + "</step>\n";
	}

	private static String param(String query, String name) {
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "="))
				return pairs[i].substring(name.length() + 1);
		}
		return null;
	}
}
