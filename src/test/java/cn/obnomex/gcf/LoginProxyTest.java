package cn.obnomex.gcf;

import static cn.obnomex.gcf.ServerTest.request;
import static cn.obnomex.gcf.ServerTest.json;
import static cn.obnomex.gcf.ServerTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 登录与转发：经 Server.init、随附的 web.xml 与本机测试后端（src/test/resources/httpserver.properties）
 */
public class LoginProxyTest {
	private static HttpServer backEnd;

	@BeforeAll
	static void start() throws Exception {
		// 测试后端：登录时用户名非空即成功（两行JSON），/down 答 500，其余请求回显方法、路径、查询串与请求体，
		// 并在响应头 seen-addr 中回显收到的 remote-addr
		backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 19086), 0);
		// One handler serves every path. A login succeeds only when the form carries a non-empty
		// username value, so "username=alice&password=p" passes while "username=&password=p" fails
		// the [^&]+ part of the pattern.
		backEnd.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The success body's result is itself a JSON string holding id 7 and token t7, which
			// later tests send back as userId and token.
			String answer = exchange.getRequestURI().getPath().equals("/login")
					? (body.matches("(.*&)?username=[^&]+.*") ? "{\n\"statusCode\":\"200\",\"result\":\"{\\\"id\\\":7,\\\"token\\\":\\\"t7\\\"}\"}"
							: "{\n\"statusCode\":\"401\"}")
					: exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body;
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// A request without a remote-addr header is echoed as the text "null", since
			// String.valueOf turns a null reference into that string.
			exchange.getResponseHeaders().set("seen-addr", String.valueOf(exchange.getRequestHeaders().getFirst("remote-addr")));
			// /down is answered 500 while still carrying the echo body, which gives the tests a
			// back-end failure they can provoke.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/down") ? 500 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		backEnd.start();
		// Starts the front server only if ServerTest has not already done so in this JVM, because
		// both classes use the same fixed port.
		ServerTest.startOnce();
	}

	@AfterAll
	static void stop() {
		backEnd.stop(0);
	}

	/**
	 * Each call gets a fresh client with its own cookie store, so every login starts a session
	 * unrelated to other tests.
	 */
	private static HttpClient login(String name) throws Exception {
		return login(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), name);
	}

	private static HttpClient login(HttpClient client, String name) throws Exception {
		// The url-mapping header names the back-end path the front server should call; here it is
		// /login, the path the test back end answers as a login.
		HttpResponse<String> answer = send(client, request("/myapp/login").header("url-mapping", "/login")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("username=" + name + "&password=p")));
		// An empty name must yield the back end's 401 and any other name 200; the body is trimmed
		// before parsing.
		assertEquals(name.isEmpty() ? "401" : "200", json(answer.body().trim()).get("statusCode"));
		// The back end's reply opens with "{" and a line break, and that opening must reach the
		// client unchanged.
		assertTrue(answer.body().startsWith("{\n"), answer.body());
		return client;
	}

	@Test
	void loginOpensIndexUntilLoginPageLogsOut() throws Exception {
		CookieManager cookies = new CookieManager();
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		// Without a session the index page redirects. The cookies recorded here are compared after
		// login to show that logging in changed them.
		assertEquals(302, send(client, request("/myapp/index.html")).statusCode());
		String sessionBefore = cookies.getCookieStore().getCookies().toString();
		login(client, "alice");
		assertNotEquals(sessionBefore, cookies.getCookieStore().getCookies().toString());
		HttpResponse<String> index = send(client, request("/myapp/"));
		assertEquals(200, index.statusCode());
		assertTrue(index.body().contains("首页"));

		// Opening the login page while logged in ends the session, so the welcome page redirects
		// again afterwards.
		assertEquals(200, send(client, request("/myapp/login.html")).statusCode());
		assertEquals(302, send(client, request("/myapp/")).statusCode());
	}

	@Test
	void failedLoginLeavesNoUser() throws Exception {
		// login("") gets a 401 yet still returns its client, so this checks that a failed login
		// leaves no user in the session.
		HttpResponse<String> index = send(login(""), request("/myapp/index.html"));
		assertEquals(302, index.statusCode());
		assertTrue(index.headers().firstValue("Location").get().contains("/myapp/login.html?from="));
	}

	@Test
	void getWithSessionTokenIsForwarded() throws Exception {
		HttpClient client = login("alice");
		// userId and token match the id 7 and token t7 from this session's login reply; any other
		// token is refused with 404.
		String query = "?userId=7&token=t7";
		HttpResponse<String> forwarded = send(client, request("/myapp/data" + query).header("remote-addr", "10.9.9.9"));
		// The GET has no body, so the echo ends right after the line break.
		assertEquals("GET /data" + query + "\n", forwarded.body());
		assertEquals("127.0.0.1", forwarded.headers().firstValue("seen-addr").get());

		HttpResponse<String> wrongToken = send(client, request("/myapp/data?userId=7&token=bad"));
		assertEquals(404, wrongToken.statusCode());
	}

	@Test
	void formPostIsForwardedWithBody() throws Exception {
		HttpClient client = login("alice");
		HttpResponse<String> form = send(client, request("/myapp/data").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString("a=1")));
		assertEquals("POST /data\na=1", form.body());

		// A one-part multipart body with boundary b. Only the start line and the file content are
		// checked, not the exact forwarded bytes.
		String part = "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\n\r\nhello\r\n--b--\r\n";
		HttpResponse<String> multipart = send(client, request("/myapp/up").header("Content-Type", "multipart/form-data; boundary=b")
				.POST(BodyPublishers.ofString(part)));
		assertTrue(multipart.body().startsWith("POST /up\n") && multipart.body().contains("hello"), multipart.body());

		// The same form sent as an XMLHttpRequest must not come back as the plain echo.
		HttpResponse<String> ajax = send(client, request("/myapp/data").header("Content-Type", "application/x-www-form-urlencoded")
				.header("X-Requested-With", "XMLHttpRequest").POST(BodyPublishers.ofString("a=1")));
		assertNotEquals("POST /data\na=1", ajax.body());
	}

	@Test
	void backEndErrorIsAnsweredAsBadGateway() throws Exception {
		HttpClient client = login("alice");
		// A back-end 500 becomes 502 on each path tried here: the login mapping, a GET with the
		// token, and a form POST.
		assertEquals(502, send(client, request("/myapp/login").header("url-mapping", "/down").POST(BodyPublishers.ofString("username=bob"))).statusCode());
		assertEquals(502, send(client, request("/myapp/down?userId=7&token=t7")).statusCode());
		assertEquals(502, send(client, request("/myapp/down").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString("a=1"))).statusCode());
	}

	@Test
	void urlMappingToAnotherHostIsRefused() throws Exception {
		HttpResponse<String> refused = send(HttpClient.newHttpClient(), request("/myapp/login").header("url-mapping", "@127.0.0.2/")
				.POST(BodyPublishers.ofString("username=alice")));
		assertEquals(400, refused.statusCode());
	}
}
