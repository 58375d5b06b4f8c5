// Stand-in for the transit feed server, which can't be had here. It answers the feed commands that
// the app sends, routeList, schedule and messages (the route given as r=), in the NextBus XML shape,
// from the data file stubs/feed.xml, choosing by the request's route.
// Run from the project folder: java stubs/FeedStub.java <port>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FeedStub {
	public static HttpServer start(int port) throws Exception {
		Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/feed.xml"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				Map<String, String> query = new HashMap<>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : (raw == null ? "" : raw).split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				// Only command and r are read here: the agency parameter a and every other
				// parameter are ignored, and an unknown command or route still gives status 200
				// with an empty body. This is unlike the NextBus feed, which requires a and
				// reports a bad request as an Error element.
				String command = query.getOrDefault("command", "");
				Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element body = answer.createElement("body");
				answer.appendChild(body);
				for (Node route = data.getDocumentElement().getFirstChild(); route != null; route = route.getNextSibling()) {
					if (!(route instanceof Element)) {
						continue;
					}
					Element r = (Element) route;
					if (command.equals("routeList")) {
						Element listed = answer.createElement("route");
						listed.setAttribute("tag", r.getAttribute("tag"));
						listed.setAttribute("title", r.getAttribute("title"));
						body.appendChild(listed);
					} else if (r.getAttribute("tag").equals(query.get("r")) && r.getElementsByTagName(command).getLength() > 0) {
						for (Node part = r.getElementsByTagName(command).item(0).getFirstChild(); part != null; part = part.getNextSibling()) {
							body.appendChild(answer.importNode(part, true));
						}
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				exchange.sendResponseHeaders(200, out.size());
				try (OutputStream os = exchange.getResponseBody()) {
					out.writeTo(os);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Feed stand-in on http://localhost:" + server.getAddress().getPort() + "/service/publicXMLFeed");
	}
}
