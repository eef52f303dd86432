/*
 * 后端API服务器的替身（stand-in），仅供本机试用：HttpProxy 按 httpserver.properties 把请求转发到这里。
 * 只用JDK启动：java stubs/ApiServer.java [端口]，默认 9086，基础路径 /api。
 * POST /api/login：用户名非空时返回 statusCode "200" 与用户JSON（id由用户名得出，token每次新生成），否则返回 "401"；
 * 其它 GET/POST 原样回显收到的方法、路径、查询串与请求体。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ApiServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9086;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api", ApiServer::handle);
		server.start();
		System.out.println("ApiServer: http://127.0.0.1:" + port + "/api");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		if ("POST".equals(method) && path.equals("/api/login")) {
			String name = formValue(body, "username");
			answer = name.isEmpty() ? "{\"statusCode\":\"401\",\"result\":\"empty user name\"}"
					: "{\"statusCode\":\"200\",\"result\":\"{\\\"id\\\":" + (name.hashCode() & Integer.MAX_VALUE)
							+ ",\\\"token\\\":\\\"" + UUID.randomUUID() + "\\\"}\"}";
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		} else {
			answer = method + " " + path + (query == null ? "" : "?" + query) + "\n" + body;
			exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** 取表单(urlencoded)中某字段的值，没有时为空串 */
	private static String formValue(String form, String key) {
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(key) && kv.length == 2) {
				return URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim();
			}
		}
		return "";
	}
}
