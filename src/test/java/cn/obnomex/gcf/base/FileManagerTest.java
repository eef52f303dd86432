/*
 * Runs FileManager's upload and download inside real servlet requests. An embedded Undertow server
 * on a free local port deploys FileServlet at /app/file, with the temp folder's webapp directory
 * as web root. Tests post multipart bodies or fetch a download over HTTP and check the files
 * written beside the web root. One test calls the stream upload directly after pointing
 * Server.fileResourcePath at a new folder, and restores it afterwards.
 */
package cn.obnomex.gcf.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.obnomex.gcf.Server;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.handlers.resource.FileResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 上传与下载：由部署在Undertow上的servlet调用，如web.xml中注册的servlet
 */
public class FileManagerTest {
	/** 其下 webapp 为网站根目录 */
	@TempDir
	static Path home;
	private static Undertow server;
	/**
	 * The full URL of FileServlet, built once the bound port is known.
	 */
	private static String base;

	/** 测试用servlet：POST 上传、GET 下载，均调用 FileManager */
	public static class FileServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
			// A fixed body, and a file name with non-ASCII characters and a space, so the test can
			// check how the name is encoded in the header.
			FileManager.getInstance().fileDownload(resp, new ByteArrayInputStream("下载内容".getBytes(StandardCharsets.UTF_8)), "报告 1.txt");
		}

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			// fileUpload is expected to store the form's field value and the file name as request
			// attributes; after a refused upload all three parts print as null.
			String path = FileManager.getInstance().fileUpload(req);
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().write(path + "|" + req.getAttribute("desc") + "|" + req.getAttribute("file"));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// The web root must exist before the resource manager serves from it; uploads are expected
		// beside it, in home/upload.
		File webapp = Files.createDirectory(home.resolve("webapp")).toFile();
		DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
				.setClassLoader(FileManagerTest.class.getClassLoader()).setContextPath("/app").setDeploymentName("files.war")
				.setResourceManager(new FileResourceManager(webapp, 1L))
				.addServlet(Servlets.servlet("FileServlet", FileServlet.class).addMapping("/file")));
		manager.deploy();
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(Handlers.path().addPrefixPath("/app", manager.start())).build();
		server.start();
		base = "http://127.0.0.1:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort() + "/app/file";
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void streamUploadMakesMissingFolders() throws Exception {
		String before = Server.fileResourcePath;
		// This folder does not exist yet. The upload target is its sibling upload plus the user
		// id, here fresh/upload/7, and the upload creates it.
		Server.fileResourcePath = home.resolve("fresh/webapp").toString();
		try {
			String folder = FileManager.getInstance().fileUpload(7L, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "a.bin");
			assertEquals(home.resolve("fresh/upload/7").toString(), folder);
			assertEquals(3, Files.readAllBytes(Path.of(folder, "a.bin")).length);

			// A stream that fails on its first read makes fileUpload return null instead of
			// throwing.
			InputStream broken = new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("读取中断");
				}
			};
			assertNull(FileManager.getInstance().fileUpload(7L, broken, "b.bin"));
		} finally {
			Server.fileResourcePath = before;
		}
	}

	@Test
	void multipartUploadWritesFilesOutsideWebRootAndRespectsMaxSize() throws Exception {
		// The file part's filename is a Windows path, and only its last segment, a.html, is kept.
		String form = "--b\r\nContent-Disposition: form-data; name=\"desc\"\r\n\r\n说明\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\dir\\a.html\"\r\n\r\n<p>hello</p>\r\n--b--\r\n";
		String answer = post(form.getBytes(StandardCharsets.UTF_8)).body();
		Path upload = Path.of(answer.split("\\|")[0]);
		// Calling toRealPath on both sides resolves links in the temp path, so the two paths are
		// compared in the same form.
		assertEquals(home.resolve("upload").toRealPath(), upload.toRealPath());
		assertEquals("说明|a.html", answer.substring(answer.indexOf('|') + 1));
		assertEquals("<p>hello</p>", Files.readString(upload.resolve("a.html")));
		// 不在网站根目录下，不会作为页面发布出去
		assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base.replace("/file", "/upload/a.html"))).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());

		// The body is one byte over the configured limit. It stays zero-filled between the
		// multipart head and tail, so only its size matters.
		byte[] big = new byte[(int) ServletFactory.getInstance().getMaxUploadSize() + 1];
		byte[] head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"big.bin\"\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		byte[] tail = "\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8);
		System.arraycopy(head, 0, big, 0, head.length);
		System.arraycopy(tail, 0, big, big.length - tail.length, tail.length);
		// The oversized upload is refused whole: no path and no attributes come back.
		assertEquals("null|null|null", post(big).body());
		assertFalse(new File(upload.toFile(), "big.bin").exists());
	}

	private static HttpResponse<String> post(byte[] body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base))
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void downloadSendsAttachment() throws Exception {
		HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/octet-stream", file.headers().firstValue("Content-Type").get());
		// URLEncoder writes the space as + and each non-ASCII byte of the name as %XX, while
		// "1.txt" stays as it is.
		assertEquals("attachment;filename=" + URLEncoder.encode("报告 1.txt", "utf-8"), file.headers().firstValue("Content-Disposition").get());
		assertEquals("下载内容", new String(file.body(), StandardCharsets.UTF_8));
	}
}
