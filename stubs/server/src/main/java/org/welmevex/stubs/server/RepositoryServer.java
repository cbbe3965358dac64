/*
 * STAND-IN for the WelmeVex repository and notification server, which can not be had. A small HTTP
 * server on localhost that serves the model files of a repository folder, opens sessions (any user
 * name is accepted: sign-in is not rebuilt), answers incoming references by scanning the XML model
 * files of the folder, and streams notifications of committed change models to its clients.
 *
 * Start: java RepositoryServer.java <port> <repository folder>   (port 0: a free port)
 */
package org.welmevex.stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RepositoryServer {

	private static final String XMI = "http://www.omg.org/XMI";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final Path folder;
	private final HttpServer server;
	private final Map<String, String> sessionUsers = new ConcurrentHashMap<String, String>();
	private final List<OutputStream> streams = new CopyOnWriteArrayList<OutputStream>();

	public RepositoryServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/repository/", this::file);
		server.createContext("/sessions", this::session);
		server.createContext("/references", this::references);
		server.createContext("/notifications", this::notifications);
		server.createContext("/changes", this::changes);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		RepositoryServer server = new RepositoryServer(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Repository server at http://localhost:" + server.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The number of open notification streams. */
	public int getStreamCount() {
		return streams.size();
	}

	private void file(HttpExchange exchange) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/repository/".length()));
		if (Files.isRegularFile(file)) {
			answer(exchange, 200, Files.readString(file));
		} else {
			answer(exchange, 404, "");
		}
	}

	private void session(HttpExchange exchange) throws IOException {
		String id = UUID.randomUUID().toString();
		sessionUsers.put(id, query(exchange).getOrDefault("user", ""));
		answer(exchange, 200, id);
	}

	private void references(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		URI target = URI.create(query.get("uri"));
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/repository/";
		String document = target.toString().replaceFirst("#.*", "");
		if (!sessionUsers.containsKey(query.get("session"))) {
			answer(exchange, 401, "");
		} else if (!document.startsWith(base) || !Files.isRegularFile(folder.resolve(document.substring(base.length())))) {
			answer(exchange, 404, "");
		} else {
			StringBuilder lines = new StringBuilder();
			try (Stream<Path> files = Files.walk(folder)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					String fileUrl = base + folder.relativize(file).toString().replace(File.separatorChar, '/');
					for (Element referencing : referencingElements(file, URI.create(fileUrl), target)) {
						lines.append(line(fileUrl + "#" + fragment(referencing), referencing.getAttribute("name"), type(referencing)));
					}
				}
			}
			answer(exchange, 200, lines.toString());
		}
	}

	private void notifications(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(200, 0);
		OutputStream stream = exchange.getResponseBody();
		stream.flush();
		streams.add(stream);
	}

	private void changes(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String user = sessionUsers.get(query.get("session"));
		String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (user == null) {
			answer(exchange, 401, "");
			return;
		}
		answer(exchange, 200, "");
		send(line("change", query.get("model"), query.get("messageId"), content));
		send(line("notification", query.get("model"), "update", user, query.get("session")));
	}

	private synchronized void send(String line) {
		for (OutputStream stream : streams) {
			try {
				stream.write(line.getBytes(StandardCharsets.UTF_8));
				stream.flush();
			} catch (IOException e) {
				streams.remove(stream);
			}
		}
	}

	/**
	 * The objects of an XML model file holding a reference (an element with href) to target: the
	 * whole document, or the one object that target's fragment names.
	 */
	private static List<Element> referencingElements(Path file, URI fileUrl, URI target) {
		List<Element> result = new ArrayList<Element>();
		NodeList elements;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			elements = factory.newDocumentBuilder().parse(file.toFile()).getElementsByTagName("*");
		} catch (Exception e) {
			return result; // not an XML model
		}
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (!element.hasAttribute("href") || !(element.getParentNode() instanceof Element)) {
				continue;
			}
			URI reference = fileUrl.resolve(element.getAttribute("href"));
			boolean matches = target.getFragment() != null ? reference.equals(target)
					: reference.getScheme().equals(target.getScheme()) && reference.getSchemeSpecificPart().equals(target.getSchemeSpecificPart());
			Element referencing = (Element) element.getParentNode();
			if (matches && !result.contains(referencing)) {
				result.add(referencing);
			}
		}
		return result;
	}

	/** The XMI fragment of an element: its xmi:id, else its path of features and indexes. */
	private static String fragment(Element element) {
		if (element.hasAttributeNS(XMI, "id")) {
			return element.getAttributeNS(XMI, "id");
		}
		String path = "";
		for (Node node = element; node.getParentNode() instanceof Element; node = node.getParentNode()) {
			int index = 0;
			for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
				if (sibling.getNodeName().equals(node.getNodeName())) {
					index++;
				}
			}
			path = "/@" + node.getNodeName() + "." + index + path;
		}
		return "/" + path;
	}

	/** The type of an element: its xsi:type or xmi:type, else its own qualified name. */
	private static String type(Element element) {
		String type = element.hasAttributeNS(XSI, "type") ? element.getAttributeNS(XSI, "type") : element.getAttributeNS(XMI, "type");
		if (type.isEmpty()) {
			return element.getNamespaceURI() == null ? element.getTagName() : element.getNamespaceURI() + "#//" + element.getLocalName();
		}
		String prefix = type.contains(":") ? type.substring(0, type.indexOf(':')) : null;
		return element.lookupNamespaceURI(prefix) + "#//" + type.substring(type.indexOf(':') + 1);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	/** One line of tab-separated, URL-encoded fields. */
	private static String line(String... fields) {
		StringBuilder line = new StringBuilder();
		for (String field : fields) {
			line.append(line.length() == 0 ? "" : "\t").append(URLEncoder.encode(field == null ? "" : field, StandardCharsets.UTF_8));
		}
		return line.append('\n').toString();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
