/*
 * Stand-in for the outside deduplication service (deduplication.host), which is not part of this repository.
 * POST /api/v1/executeJob with a JSON body (apiKey, appId, operation RunScenario with its scenario), as
 * JobsFacade.doDeduplicationJob sends it: the request is kept and answered with {"jobId":<n>,"status":"RUNNING"}
 * (the server only logs the reply). GET /api/v1/executeJob lists the kept requests as a JSON array.
 * Usage: java -cp stubs/dedup-service/target/classes com.mitevan.stubs.dedup.DedupService [port]
 */
package com.mitevan.stubs.dedup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DedupService {

	private final HttpServer server;
	private final List<String> requests = new ArrayList<>();

	public DedupService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v1/executeJob", this::executeJob);
	}

	public static void main(String[] args) throws IOException {
		DedupService s = new DedupService(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
		s.server.start();
		System.out.println("DedupService: listening on 127.0.0.1:" + s.server.getAddress().getPort());
	}

	private synchronized void executeJob(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("GET")) {
			reply(ex, 200, "[" + String.join(",", requests) + "]");
			return;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
		if (!body.startsWith("{") || !body.contains("\"operation\"")) {
			reply(ex, 400, "{\"error\":\"a JSON request with an operation is required\"}");
			return;
		}
		requests.add(body);
		System.out.println("executeJob " + requests.size() + ": " + body);
		reply(ex, 200, "{\"jobId\":" + requests.size() + ",\"status\":\"RUNNING\"}");
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
