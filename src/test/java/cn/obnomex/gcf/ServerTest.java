/*
 * Checks start-up redirects and page access rules against the real server, which startOnce starts
 * once per JVM. It also tests configuration reading in isolation: PageReviewFilter's unFilter
 * through reflection with hand-made init parameters, ServletFactory.readXml on an inline web.xml,
 * and Server.initConfig in a separate class loader that must find its files in the working
 * directory. The helpers request, send and json are shared with LoginProxyTest through static
 * imports.
 */
package cn.obnomex.gcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.obnomex.gcf.base.ServletFactory;
import cn.obnomex.gcf.filter.PageReviewFilter;
import cn.obnomex.gcf.servlet.LoginServlet;
import cn.obnomex.gcf.util.gson.GsonUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 启动与页面权限：经 Server.init 与随附的 web.xml
 */
public class ServerTest {
	/**
	 * Every test against the running server assumes Server.main listens at this address.
	 */
	static final String BASE = "http://localhost:9085";
	private static boolean started;

	/** 同一JVM内只启动一次服务器 */
	static synchronized void startOnce() throws Exception {
		// The synchronized method and the flag together keep a second caller, such as
		// LoginProxyTest's setup, from starting another server on the same port.
		if (!started) {
			Server.main(new String[0]);
			started = true;
		}
	}

	static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(BASE + path));
	}

	@BeforeAll
	static void start() throws Exception {
		startOnce();
	}

	@Test
	void startRedirectsToAppAndGuardsWelcomePage() throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		// The bare root redirects to the application path /myapp.
		HttpResponse<String> root = send(client, request("/"));
		assertEquals(302, root.statusCode());
		assertEquals("/myapp", root.headers().firstValue("Location").get());

		HttpResponse<String> welcome = send(client, request("/myapp/"));
		assertEquals(302, welcome.statusCode());
		// The welcome page needs a login: the redirect names the login page and carries the
		// requested path in from.
		assertTrue(welcome.headers().firstValue("Location").get().endsWith("/myapp/login.html?from=/myapp/"));

		// The error page is reachable without a session.
		HttpResponse<String> error = send(client, request("/myapp/error.html"));
		assertEquals(200, error.statusCode());
		assertTrue(error.body().contains("无权访问"));
	}

	@Test
	void protectedPageWithoutSessionGoesToError() throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		HttpResponse<String> page = send(client, request("/myapp/secret.html?a=1&b=2"));
		assertEquals(302, page.statusCode());
		// The query's & is sent as %26, so from keeps "a=1&b=2" as part of its value instead of
		// letting b start a new parameter.
		assertTrue(page.headers().firstValue("Location").get().endsWith("/myapp/error.html?from=/myapp/secret.html?a=1%26b=2"));

		// An XMLHttpRequest gets no redirect but a 200 JSON body whose url field holds the target
		// without the /myapp prefix.
		HttpResponse<String> ajax = send(client, request("/myapp/secret.html").header("X-Requested-With", "XMLHttpRequest"));
		assertEquals(200, ajax.statusCode());
		assertTrue(ajax.headers().firstValue("Content-Type").get().startsWith("application/json"));
		assertEquals("/error.html?from=/myapp/secret.html", json(ajax.body()).get("url"));
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> json(String body) {
		// Parses into a raw Map whose values are read as String, which holds for the string fields
		// these tests read.
		return GsonUtil.gson2Obj(body, Map.class);
	}

	@Test
	void accessInitParamsLetTheirPathsThrough() throws Exception {
		// The keys cover several cases: a numbered page, a folder with an upper-case prefix, a
		// servlet, an unnumbered access.page, and a key with another prefix.
		Map<String, String> params = Map.of("access.page.1", "/open.html", "ACCESS.folder.1", "/pub/",
				"access.servlet.1", "/api", "access.page", "/short.html", "other.page.1", "/other.html");
		PageReviewFilter filter = new PageReviewFilter();
		filter.init(new FilterConfig() {
			public String getFilterName() { return "PageReviewFilter"; }
			public ServletContext getServletContext() { return null; }
			public String getInitParameter(String name) { return params.get(name); }
			public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
		});
		// unFilter is private, so it is reached through reflection after init has read the
		// parameters.
		Method unFilter = PageReviewFilter.class.getDeclaredMethod("unFilter", String.class);
		unFilter.setAccessible(true);
		// Each of these must pass: the three configured paths, /pub/a.js through the /pub/ folder
		// prefix, and /error.html, /static/x.css and /login, which pass even though no parameter
		// lists them.
		for (String open : new String[] { "/open.html", "/pub/a.js", "/api", "/error.html", "/static/x.css", "/login" }) {
			assertTrue((Boolean) unFilter.invoke(filter, open), open);
		}
		// Each of these must be refused. Page and servlet entries match only the exact path, so
		// /open.html/x and /api/x fail; access.page without a number and other.page.1 are not
		// honoured; the login and index pages are not open.
		for (String shut : new String[] { "/open.html/x", "/api/x", "/short.html", "/other.html", "/login.html", "/index.html" }) {
			assertFalse((Boolean) unFilter.invoke(filter, shut), shut);
		}
	}

	@Test
	void readXmlEvaluatesUploadSizeAndReadsMappings() throws Exception {
		String xml = "<web-app><display-name>app</display-name>"
				+ "<welcome-file-list><welcome-file>a.html</welcome-file></welcome-file-list>"
				+ "<max-upload-size>10*1024*1024</max-upload-size>"
				+ "<servlet-mapping><servlet-class>cn.obnomex.gcf.servlet.LoginServlet</servlet-class><url-pattern>/in</url-pattern>"
				+ "<init-param><param-name>k</param-name><param-value>v</param-value></init-param></servlet-mapping>"
				+ "<filter-mapping><filter-name>f</filter-name><filter-class>cn.obnomex.gcf.filter.PageReviewFilter</filter-class>"
				+ "<url-pattern>/*</url-pattern><init-param><param-name>access.page.1</param-name><param-value>/p.html</param-value></init-param>"
				+ "</filter-mapping></web-app>";
		// The private constructor gives readXml a new factory rather than the one getInstance
		// returns.
		Constructor<ServletFactory> constructor = ServletFactory.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		ServletFactory factory = constructor.newInstance();
		factory.readXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		assertEquals("app", factory.getDisplayName());
		// The size text is evaluated as an expression: 10*1024*1024 = 10485760.
		assertEquals(10485760L, factory.getMaxUploadSize());
		assertEquals(Collections.singletonList("a.html"), factory.getWelcomePagesList());
		// Servlet mappings are keyed by the class's simple name, LoginServlet.
		assertEquals(LoginServlet.class, factory.getServletMappingList().get("LoginServlet").getClazz());
		assertEquals("/in", factory.getServletMappingList().get("LoginServlet").getUrlPattern());
		assertEquals(Map.of("k", "v"), factory.getServletMappingList().get("LoginServlet").getInitParams());
		// The filter is found under PageReviewFilter, its class's simple name, not under its
		// filter-name f.
		assertEquals("/*", factory.getFilterMappingList().get("PageReviewFilter").getUrlPattern());
		assertEquals(Map.of("access.page.1", "/p.html"), factory.getFilterMappingList().get("PageReviewFilter").getInitParams());
	}

	@Test
	void configFilesInWorkingDirectoryAreReadWhenNotOnClasspath(@TempDir Path dir) throws Exception {
		// The copied web.xml renames myapp to otherapp and the properties set port 9099, so values
		// read from these files differ from the running server's.
		Files.writeString(dir.resolve("web.xml"), Files.readString(Path.of("src/main/resources/web.xml")).replace("myapp", "otherapp"));
		Files.writeString(dir.resolve("config.properties"), "host=127.0.0.1\nport=9099\n");
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
			urls.add(Path.of(entry).toUri().toURL());
		}
		// 类路径上看不到 web.xml 与 config.properties 的类加载器
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL findResource(String name) {
				// Hiding both names from the class path forces initConfig to find the files some
				// other way.
				return name.equals("web.xml") || name.equals("config.properties") ? null : super.findResource(name);
			}
		};
		String userDir = System.getProperty("user.dir");
		// The working directory now points at the temp folder holding both files; both properties
		// are restored in finally.
		System.setProperty("user.dir", dir.toString());
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader); // dom4j 经此加载自己的类
		try {
			Class<?> server = loader.loadClass(Server.class.getName());
			// Reflection is needed because this Server class is a different class from the one the
			// test was compiled against.
			server.getMethod("initConfig").invoke(server.getConstructor().newInstance());
			// /otherapp shows the copied web.xml was read, and 9099 shows the copied properties
			// were read.
			assertEquals("/otherapp", server.getField("appPath").get(null));
			assertEquals(9099, server.getField("port").get(null));
		} finally {
			System.setProperty("user.dir", userDir);
			Thread.currentThread().setContextClassLoader(context);
		}
	}
}
