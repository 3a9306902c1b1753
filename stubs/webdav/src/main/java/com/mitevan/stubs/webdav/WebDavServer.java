/*
 * Stand-in for a WebDAV server (no such server is shipped with the project): serves one local folder on
 * 127.0.0.1 with PROPFIND (depth 0 or 1), PUT (201 when created, 204 when replaced) and GET,
 * with HTTP Basic authentication when a user and password are given.
 * Usage: java -cp stubs/webdav/target/classes com.mitevan.stubs.webdav.WebDavServer <port> <folder> [<user> <password>]
 */
package com.mitevan.stubs.webdav;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * handle checks the Authorization header against the value built once in the constructor, resolves
 * the decoded path under root, and always closes the exchange.
 */
public class WebDavServer {

	private final HttpServer server;
	private final File root;
	private final String authorization;

	public WebDavServer(int port, File root, String user, String password) throws IOException {
		this.root = root;
		this.authorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			String method = ex.getRequestMethod();
			if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"webdav\"");
				send(ex, 401, null);
				return;
			}
			File file = new File(root, path);
			System.out.println(method + " " + path);
			if (method.equals("PROPFIND")) {
				if (!file.exists()) {
					send(ex, 404, null);
					return;
				}
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
				response(xml, path, file);
				// A request without a Depth header, or with infinity, lists only direct children
				// here, unlike RFC 4918, where a missing Depth on PROPFIND means infinity.
				if (file.isDirectory() && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
					String base = path.endsWith("/") ? path : path + "/";
					for (File child : file.listFiles()) {
						response(xml, base + child.getName() + (child.isDirectory() ? "/" : ""), child);
					}
				}
				xml.append("</D:multistatus>");
				ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
				send(ex, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("PUT")) {
				if (!file.getParentFile().isDirectory() || file.isDirectory()) {
					send(ex, 409, null);
					return;
				}
				boolean existed = file.exists();
				Files.copy(ex.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				send(ex, existed ? 204 : 201, null);
			} else if (method.equals("GET")) {
				if (!file.isFile()) {
					send(ex, 404, null);
					return;
				}
				send(ex, 200, Files.readAllBytes(file.toPath()));
			} else {
				// MKCOL, DELETE, MOVE, COPY, OPTIONS and LOCK get 405 here, though RFC 4918
				// defines them for WebDAV servers.
				send(ex, 405, null);
			}
		} finally {
			ex.close();
		}
	}

	private static void response(StringBuilder xml, String href, File file) {
		xml.append("<D:response><D:href>").append(href.replace("&", "&amp;").replace("<", "&lt;"))
				.append("</D:href><D:propstat><D:prop>")
				.append(file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>"
						: "<D:resourcetype/><D:getcontentlength>" + file.length() + "</D:getcontentlength>")
				.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2 && args.length != 4) {
			System.err.println("Usage: WebDavServer <port> <folder> [<user> <password>]");
			System.exit(1);
		}
		File root = new File(args[1]);
		root.mkdirs();
		WebDavServer server = new WebDavServer(Integer.parseInt(args[0]), root,
				args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
		server.start();
		System.out.println("WebDAV stand-in on http://127.0.0.1:" + server.getPort() + "/ serving " + root.getAbsolutePath());
	}
}
