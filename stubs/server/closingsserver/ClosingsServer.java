/*
 * Stand-in for the closings server (wtN.closingsfeed.example and wtN.closings-server.example,
 * N from 1 to 6), which can't be had here: a small working replacement on the JDK alone.
 *
 * It holds closings in memory, read at its start from a tab-separated file, one closing a line:
 * the 17 fields of the closings feed in the order ViewClosings reads them, then the owner's device
 * uuid. The app reaches it through the JVM's proxy setting (http.proxyHost and http.proxyPort), so
 * every host name and wtN is answered the same, from the absolute request URI:
 *   GET  app.php?media_id=all&updated=1          the feed: one closing a line, 17 fields (a shorter
 *                                                line of the file as it is)
 *   GET  app.php?action=getUnconfirmedClosings   the status-0 closings as XML rows
 *   POST app.php?action=flagClosing              closingid: counts a flag on that closing
 *   POST app.php?action=deleteClosing            deviceuuid, closingid: removes the owner's closing
 *   GET  any other path                          a placeholder PNG, for the custom ad's image
 *
 * Start: java stubs/server/closingsserver/ClosingsServer.java PORT FILE
 */
package closingsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ClosingsServer {

	static final int TYPE = 2, CLOSING_TYPE = 1, DETAILS = 3, NAME = 4, CITY = 5, STATE = 6,
			EFFECTIVE_DAY = 8, UPDATE_TIME = 9, STATUS = 12, CLOSING_ID = 15, OWNER = 17;

	private final List<String[]> closings = new ArrayList<String[]>();
	private final Map<String, Integer> flags = new HashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}

	/** Starts the server on this machine's loopback address; port 0 takes a free one. */
	public static HttpServer start(int port, String file) throws IOException {
		ClosingsServer store = new ClosingsServer();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				store.closings.add(line.split("\t", -1));
			}
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", store::handle);
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			params.putAll(params(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)));
		}
		String action = params.getOrDefault("action", "");
		StringBuilder body = new StringBuilder();

		if (!exchange.getRequestURI().getPath().endsWith("app.php")) {
			reply(exchange, "image/png", placeholderPng());
			return;
		} else if (params.containsKey("media_id")) {
			for (String[] closing : closings) {
				body.append(String.join("\t", Arrays.copyOf(closing, Math.min(closing.length, 17)))).append('\n');
			}
		} else if (action.equals("getUnconfirmedClosings")) {
			body.append("<rows>");
			for (String[] c : closings) {
				if (c.length > OWNER && c[STATUS].equals("0")) {
					body.append("<row>").append(element("ot", c[TYPE])).append(element("on", c[NAME]))
							.append(element("c", c[CITY])).append(element("s", c[STATE]))
							.append(element("ct", c[CLOSING_TYPE])).append(element("cd", c[DETAILS]))
							.append(element("eff", c[EFFECTIVE_DAY])).append(element("sd", c[UPDATE_TIME]))
							.append(element("cid", c[CLOSING_ID]))
							.append(element("fl", "" + flags.getOrDefault(c[CLOSING_ID], 0)))
							.append(element("uid", c[OWNER])).append("</row>");
				}
			}
			body.append("</rows>");
		} else if (action.equals("flagClosing")) {
			flags.merge(params.get("closingid"), 1, Integer::sum);
		} else if (action.equals("deleteClosing")) {
			closings.removeIf(c -> c[CLOSING_ID].equals(params.get("closingid"))
					&& c[OWNER].equals(params.get("deviceuuid")));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		reply(exchange, "text/plain; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static String element(String name, String text) {
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	static byte[] placeholderPng() throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(0x1e, 0x5a, 0xa8));
		graphics.fillRect(0, 0, 320, 50);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
