/*
 * Stand-in for the billing server that com.ralmetia.billingapi.j2me.Billing talks to; plain
 * Java SE, not MIDP code. It listens on the loopback address and answers Billing's requests
 * (prepare?gid=..&prod=init|purchase, step?txid=..[&sel=..|&pin=..]) with steps in the form
 * Billing parses. Its price list is the one it is given (main gives it the star store's packs).
 * It never completes a payment: a charge goes through terms (naming the selected items by their
 * comments in the price list) and a wait and ends in cancel.
 * Only a caller's own script(..) sets the next steps otherwise.
 * Billing's base URL names a host that does not exist; useAsHttpProxy() points the JVM's HTTP
 * proxy settings at this server, so Billing's requests arrive here. Run on its own,
 * "java billingserver.BillingServer PORT" serves on that loopback port; the game's JVM then
 * reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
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

	/** The star store's packs (Network's price table): Billing item id (the pack id) and comment. */
	public static final String[][] STORE_PACKS = { { "1", "5 stars for 7.90 EUR" }, { "2", "25 stars for 29.90 EUR" },
			{ "5", "50 stars for 54.90 EUR" }, { "10", "100 stars for 104.90 EUR" },
			{ "19", "200 stars for 199.90 EUR" }, { "21", "250 stars for 214.90 EUR" } };

	private static final String SYSTEM = " system=\"yes\"";

	private final HttpServer server;

	private final Vector script = new Vector();

	/** The price list, as the options of a tariffs step. */
	private final String prices;

	/** The price list it was given: {id, comment} rows. */
	private final String[][] priceList;

	private int lastTxId;

	/** Starts the server with the store's packs on a free port of the loopback address. */
	public BillingServer() throws IOException {
		this(0, STORE_PACKS);
	}

	/** Starts the server with this price list ({id, comment} rows) on a loopback port, 0 for a free one. */
	public BillingServer(int port, String[][] priceList) throws IOException {
		StringBuilder options = new StringBuilder();
		for (String[] item : priceList)
			options.append("<option id=\"").append(item[0]).append("\">").append(item[1]).append("</option>");
		prices = options.toString();
		this.priceList = priceList;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Serves the store's packs on the loopback port given as the argument until stopped. */
	public static void main(String[] args) throws IOException {
		BillingServer server = new BillingServer(Integer.parseInt(args[0]), STORE_PACKS);
		System.out.println("billing stand-in on 127.0.0.1:" + server.getPort());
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
				return step(SYSTEM, "select", txId, prices + "<currency>EUR</currency>");
			return step(SYSTEM, "select", txId, prices);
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
					+ selection(sel) + " by your phone bill.</text><text id=\"ok\">Accept</text><text id=\"back\">Back</text>");
		if ("y".equals(sel))
			return step("", "wait", txId, "<text id=\"header\">Payment</text><text id=\"page\">Please wait.</text>");
		return step("", "cancel", txId, "<text id=\"page\">The payment was not made.</text>");
	}

	/** Names the selected items ("id*count;..") by their comments in the price list, with the count when it is more than one. */
	private String selection(String sel) {
		StringBuilder names = new StringBuilder();
		String[] parts = sel.split(";");
		for (int i = 0; i < parts.length; i++) {
			String id = parts[i].substring(0, parts[i].indexOf('*'));
			String count = parts[i].substring(parts[i].indexOf('*') + 1);
			if (names.length() > 0)
				names.append(", ");
			if (!count.equals("1"))
				names.append(count).append(" x ");
			for (String[] item : priceList) {
				if (item[0].equals(id))
					names.append(item[1]);
			}
		}
		return names.toString();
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
