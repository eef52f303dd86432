/*
 * Forwards servlet requests to one of several configured backend HTTP servers and relays the
 * reply. A lazily created singleton loads httpserver.properties from the classpath root and fills
 * a static map from server base URLs to integer weights. It then runs a health check at once and
 * again every 120 seconds, moving servers between the live map and an invalid map. Each process
 * call picks a base URL by the configured proxy_policy, appends a path, and rejects results that
 * leave the chosen server. It then copies headers and body for GET or POST and returns the
 * upstream body either through a ResponseHandler or streamed straight to the client.
 */
package cn.obnomex.gcf.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * http解析器类 配置文件http多个则用逗号分开,参数个数为1或2(http地址,负载权重)
 */
public class HttpProxy {

	public Logger log = Logger.getLogger(HttpProxy.class.getSimpleName());

	/**
	 * File name that initConfigs appends to the filesystem path of the classpath root directory.
	 */
	public static final String HTTP_SERVER_CFG = "httpserver.properties";
	
	/**
	 * Milliseconds, passed only to setConnectTimeout, so it bounds connecting and not reading the
	 * body.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	
	/**
	 * Used as both the initial delay and the delay between scheduled health checks, in seconds.
	 */
	private static final int HEALTH_CHECK_INTERVAL_TIME = 120; //120 second
	
	private static Map<String, Integer> serverMap = new ConcurrentHashMap<>();
	
	/**
	 * Servers that failed their last check; the weight is kept here so a server returns to
	 * serverMap with the same weight.
	 */
	private static Map<String, Integer> invalidServerMap = new ConcurrentHashMap<>();
	
	/**
	 * Runs only the periodic healthCheck task; each individual probe then runs on its own NetCheck
	 * thread.
	 */
	private ScheduledExecutorService ses = Executors.newScheduledThreadPool(5);

	public static enum RequestMethod {
		POST, GET;
	};

	/**
	 * Unknown or missing names fall back to ROUND_ROBIN: process passes the default "proxy_policy"
	 * when the property is absent, which matches no value, so round robin is used.
	 */
	private enum ProxyPolicy {
		ROUND_ROBIN("round_robin"), RANDOM("random"), HASH("hash"), WEIGHT_ROUND_ROBIN("weight_round_robin"), WEIGHT_RANDOM("weight_random");
		private String value;

		private ProxyPolicy(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Linear scan comparing the exact lower-case config string, e.g. "weight_random" gives
		 * WEIGHT_RANDOM but "WEIGHT_RANDOM" falls back to ROUND_ROBIN.
		 */
		public static ProxyPolicy getValue(String value) {
			ProxyPolicy[] proxyPolicies = ProxyPolicy.values();
			for (ProxyPolicy proxyPolicy : proxyPolicies) {
				if (proxyPolicy.getValue().equals(value)) {
					return proxyPolicy;
				}
			}
			return ProxyPolicy.ROUND_ROBIN;
		}
	}

	private HttpProxy() {
	}

	public static HttpProxy getInstance() {
		return HttpProxyInstance.hp;
	}

	/**
	 * Holder idiom: the JVM initializes this class once, on the first getInstance call, so the
	 * instance is built and init runs exactly once even with concurrent first callers; an
	 * exception from init surfaces as ExceptionInInitializerError.
	 */
	private static class HttpProxyInstance {
		private static HttpProxy hp = new HttpProxy();
		static {
			hp.init();
		}
	}

	/**
	 * Order matters: initConfigs must fill hs_pros before initParams reads the http key from it.
	 */
	private void init() {
		log.setLevel(Level.INFO);
		initConfigs();
		initParams();
	}

	private void initParams() {

		String http = hs_pros.getProperty("http");

		// The pattern requires a leading word run followed only by commas, word characters or '+',
		// so "s1,s2" passes while "s1, s2" (space) or an empty value throws.
		if (http == null || !http.matches("^\\w+[,\\w+]*$")) {
			throw new IllegalArgumentException("http argument is not configured or invalid");
		}

		String[] https = http.split(",");

		for (String ht : https) {

			StringBuffer originServer = new StringBuffer();
			originServer.append("http://");

			// Each listed name is configured either by one key "name=host:port/path,weight" or by
			// separate name.ip, name.port, name.name and name.weight keys with defaults.
			String serverCfg = hs_pros.getProperty(ht);

			if (serverCfg == null) {
				originServer.append(hs_pros.getProperty(ht + ".ip", "127.0.0.1"));
				originServer.append(":");
				originServer.append(hs_pros.getProperty(ht + ".port", "80"));
				originServer.append("/");
				originServer.append(hs_pros.getProperty(ht + ".name", ""));

				// A non-numeric weight makes Integer.parseInt throw NumberFormatException,
				// aborting init.
				serverMap.put(originServer.toString(), Integer.parseInt(hs_pros.getProperty(ht + ".weight", "1")));

			} else {

				originServer.append(serverCfg.split(",")[0]);
				serverMap.put(originServer.toString(), serverCfg.split(",").length == 2 ? Integer.parseInt(serverCfg.split(",")[1]) : 1);
			}
		}
		// The first check runs before scheduling, but its results arrive asynchronously from
		// NetCheck threads, so failing servers may still be chosen briefly after start-up.
		healthCheck();
		ses.scheduleWithFixedDelay(new Runnable() {
					
					@Override
					public void run() {
						healthCheck();
					}
				}, HEALTH_CHECK_INTERVAL_TIME, HEALTH_CHECK_INTERVAL_TIME, TimeUnit.SECONDS);
	}

	private void initConfigs() {
		// getResource("/").getPath() yields the classpath root as a URL path, which only names a
		// readable file when that root is a directory.
		String path = getClass().getResource("/").getPath() + HTTP_SERVER_CFG;
		log.info(path);
		loadConfig(path);
	}

	/**
	 * 访问目标服务器，通过ResponseHandler接口处理返回内容
	 */
	public void process(HttpServletRequest req, HttpServletResponse response, ResponseHandler handler) throws ServletException, IOException {

		// This variant buffers the whole upstream body as a UTF-8 string so the handler can
		// inspect or replace it; upstream response headers are not copied to the client.
		String method = req.getMethod();

		HttpURLConnection conn = null;
		StringBuffer url = new StringBuffer();
		URL originUrl = null;

		InputStream is = null;
		OutputStream os = null;
		PrintWriter printWriter = null;
		BufferedReader reader = null;
		String totalInputLine = "";

		// url策略
		switch (ProxyPolicy.getValue(hs_pros.getProperty("proxy_policy", "proxy_policy"))) {
			case ROUND_ROBIN:
				url.append(RoundRobin.getServer());
				break;
			case RANDOM:
				url.append(Random.getServer());
				break;
			case HASH:
				url.append(Hash.getServer(req.getRemoteAddr()));
				break;
			case WEIGHT_ROUND_ROBIN:
				url.append(WeightRoundRobin.getServer());
				break;
			case WEIGHT_RANDOM:
				url.append(WeightRandom.getServer());
				break;
			default:
				break;
		}
				
		//执行url mapping
		String server = url.toString();
		url.append(req.getHeader("url-mapping") == null ? "" : req.getHeader("url-mapping"));
		if (!isSameServer(server, url.toString())) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// RequestMethod.valueOf throws IllegalArgumentException for any method other than GET or
		// POST, which propagates out of process.
		log.info(url.toString());
				
		// 请求响应
		switch (RequestMethod.valueOf(method)) {
			case GET:
	
				if (req.getQueryString() != null) {
					url.append("?");
					url.append(req.getQueryString());
				}
	
				originUrl = new URL(url.toString());
	
				conn = (HttpURLConnection) originUrl.openConnection();
	
				conn.setDoInput(true);
				conn.setRequestMethod(method);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				
				// The header loop below skips incoming remote-addr headers (any case) so this
				// value is not overwritten, and skips url-mapping (exact case) so it is not
				// forwarded.
				conn.setRequestProperty("remote-addr", req.getRemoteAddr());
				
				// 拷贝request的header信息到新的请求里
				for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
					String headerName = headerNames.nextElement();
					
					if(headerName.equals("url-mapping") || headerName.equalsIgnoreCase("remote-addr"))continue;
					
					conn.setRequestProperty(headerName, req.getHeader(headerName));
				}
	
				try {
					// HttpURLConnection.getInputStream throws IOException for 4xx and 5xx upstream
					// statuses, so those also end here as 502.
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	
					totalInputLine = IOUtils.toString(reader);
				} catch (Exception ex) {
					ex.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
					return;
				}
	
				// A true result means the handler produced the response itself and the raw body is
				// not written.
				if (handler.handle(req, response, totalInputLine)) {
					return;
				}
	
				printWriter = response.getWriter();
				// println adds a line separator after the relayed body.
				printWriter.println(totalInputLine);
	
				printWriter.flush();
	
				conn.disconnect();
				if (reader != null) {
					reader.close();
				}
				printWriter.close();
	
				break;
				
			case POST:
	
				// For POST the request body must be copied to the upstream output stream before
				// getInputStream is called, since reading the response sends the request.
				originUrl = new URL(url.toString());
				conn = (HttpURLConnection) originUrl.openConnection();
	
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod(method);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				
				conn.setRequestProperty("remote-addr", req.getRemoteAddr());

				// 拷贝request的header信息到新的请求里
				for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
					String headerName = headerNames.nextElement();

					if(headerName.equals("url-mapping") || headerName.equalsIgnoreCase("remote-addr"))continue;
					
					conn.setRequestProperty(headerName, req.getHeader(headerName));
				}

				os = conn.getOutputStream();
				is = req.getInputStream();
				IOUtils.copy(is, os);

				os.flush();

				os.close();
				is.close();

				try {
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

					totalInputLine = IOUtils.toString(reader);
				} catch (Exception ex) {
					ex.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
					return;
				}

				if (handler.handle(req, response, totalInputLine)) {
					return;
				}

				printWriter = response.getWriter();
				printWriter.println(totalInputLine);

				printWriter.flush();

				conn.disconnect();
				if (reader != null) {
					reader.close();
				}
				printWriter.close();

				break;

			default:
				break;
		}// End of Switch

	}

	/**
	 * 访问目标服务器，默认将返回内容直接输出
	 */
	public void process(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {

		// Unlike the handler variant, this one appends the servlet path rather than the
		// url-mapping header, copies upstream response headers, and streams bytes without decoding
		// them.
		String method = req.getMethod();

		HttpURLConnection conn = null;
		StringBuffer url = new StringBuffer();
		URL originUrl = null;

		InputStream is = null;
		OutputStream os = null;

		// url策略
		switch (ProxyPolicy.getValue(hs_pros.getProperty("proxy_policy", "proxy_policy"))) {
			case ROUND_ROBIN:
				url.append(RoundRobin.getServer());
				break;
			case RANDOM:
				url.append(Random.getServer());
				break;
			case HASH:
				url.append(Hash.getServer(req.getRemoteAddr()));
				break;
			case WEIGHT_ROUND_ROBIN:
				url.append(WeightRoundRobin.getServer());
				break;
			case WEIGHT_RANDOM:
				url.append(WeightRandom.getServer());
				break;
			default:
				break;
		}
		
		String server = url.toString();
		url.append(req.getServletPath());
		if (!isSameServer(server, url.toString())) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		log.info(url.toString());

		// 请求响应
		switch (RequestMethod.valueOf(method)) {
			case GET:
	
				if (req.getQueryString() != null) {
					url.append("?");
					url.append(req.getQueryString());
				}
	
				originUrl = new URL(url.toString());
	
				conn = (HttpURLConnection) originUrl.openConnection();
	
				conn.setDoInput(true);
				conn.setRequestMethod(method);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
	
				conn.setRequestProperty("remote-addr", req.getRemoteAddr());
	
				// 拷贝request的header信息到新的请求里
				for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
					String headerName = headerNames.nextElement();
					
					if(headerName.equals("url-mapping") || headerName.equalsIgnoreCase("remote-addr"))continue;
					
					conn.setRequestProperty(headerName, req.getHeader(headerName));
				}
	
				// Reading getHeaderFields sends the request, so all request headers must be set
				// before this loop; the null key is the status line, and getHeaderField returns
				// the last value of a repeated header.
				for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
					if (header.getKey() == null)
						continue;
					response.setHeader(header.getKey(), conn.getHeaderField(header.getKey()));
				}
	
				try {
					is = conn.getInputStream();
					os = response.getOutputStream();
	
					IOUtils.copy(is, os);
				} catch (Exception ex) {
					ex.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
				}
	
				// os stays null when getInputStream threw before the client output stream was
				// obtained.
				if (os != null) {
					os.flush();
				}
	
				conn.disconnect();
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
	
				break;
	
			case POST:
	
				originUrl = new URL(url.toString());
				conn = (HttpURLConnection) originUrl.openConnection();
	
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod(method);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
	
				conn.setRequestProperty("remote-addr", req.getRemoteAddr());
	
				// 拷贝request的header信息到新的请求里
				for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
					String headerName = headerNames.nextElement();
					
					if(headerName.equals("url-mapping") || headerName.equalsIgnoreCase("remote-addr"))continue;

					conn.setRequestProperty(headerName, req.getHeader(headerName));
				}
	
				os = conn.getOutputStream();
				is = req.getInputStream();
				IOUtils.copy(is, os);
	
				os.flush();
	
				os.close();
				is.close();
	
				// 拷贝原response的header信息到新的response里
				for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
					// Skips the status line entry, whose key is null; setHeader keeps one value
					// per name.
					if (header.getKey() == null)
						continue;
					response.setHeader(header.getKey(), conn.getHeaderField(header.getKey()));
				}
	
				try {
					is = conn.getInputStream();
					os = response.getOutputStream();
	
					IOUtils.copy(is, os);
				} catch (Exception ex) {
					ex.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
				}
	
				os.flush();
				conn.disconnect();
				is.close();
				os.close();
	
				break;
	
			default:
				break;
		}
	}

	private static boolean isSameServer(String server, String target) throws IOException {
		URL base = new URL(server);
		URL dest = new URL(target);
		int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
		int destPort = dest.getPort() == -1 ? dest.getDefaultPort() : dest.getPort();
		return base.getProtocol().equalsIgnoreCase(dest.getProtocol())
				&& base.getHost().equalsIgnoreCase(dest.getHost())
				&& basePort == destPort
				&& java.util.Objects.equals(base.getUserInfo(), dest.getUserInfo());
	}

	/**
	 * 重新加载配置
	 */
	public void loadConfig(String filePath) {
		// Replaces hs_pros wholesale; a missing or unreadable file leaves it empty, making
		// initParams throw during init. serverMap is filled only by initParams during init, so
		// later reloads change proxy_policy for later requests but not the server list.
		hs_pros = new Properties();

		try {
			hs_pros.load(new FileInputStream(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expands each server into weight copies: weights a=3, b=1 give [a,a,a,b], so a wins three
	 * times in four; weight 0 drops a server, and an empty map makes nextInt(0) throw
	 * IllegalArgumentException.
	 */
	private static class WeightRandom {
		public static String getServer() {

			Iterator<String> serverIterator = serverMap.keySet().iterator();

			List<String> servers = new ArrayList<>();

			while (serverIterator.hasNext()) {

				String tempServer = serverIterator.next();

				int weight = serverMap.get(tempServer);

				for (int i = 0; i < weight; i++) {
					servers.add(tempServer);
				}
			}
			return servers.get(new java.util.Random().nextInt(servers.size()));
		}
	}

	private static class WeightRoundRobin {

		/**
		 * Index shared by all requests, read and advanced only under the class lock.
		 */
		private static Integer pos = 0;

		/**
		 * The expanded list is rebuilt per call from the current map, so if servers vanish the
		 * index may exceed the size; e.g. list [a,a,b] with pos 3 wraps to 0 and returns a.
		 */
		public static String getServer() {

			Set<String> servers = serverMap.keySet();
			Iterator<String> it = servers.iterator();

			List<String> serversTmp = new ArrayList<>();

			while (it.hasNext()) {
				String key = it.next();
				int weight = serverMap.get(key);

				for (int i = 0; i < weight; i++) {
					serversTmp.add(key);
				}
			}

			String server = null;

			synchronized (WeightRoundRobin.class) {
				if (pos >= serversTmp.size()) {
					pos = 0;
				}

				server = serversTmp.get(pos);
				pos++;
			}

			return server;
		}
	}

	/**
	 * Maps a client address to a fixed index while the key set and its iteration order stay
	 * unchanged; e.g. hashCode -7 with 3 servers gives -7 % 3 = -1, abs 1, the second server. An
	 * empty map divides by zero.
	 */
	private static class Hash {
		public static String getServer(String remoteAddr) {

			Set<String> keySet = serverMap.keySet();
			ArrayList<String> list = new ArrayList<>();
			list.addAll(keySet);

			return list.get(Math.abs(remoteAddr.hashCode() % list.size()));

		}
	}

	/**
	 * Picks uniformly among live servers, ignoring weights.
	 */
	private static class Random {
		public static String getServer() {

			Set<String> keySet = serverMap.keySet();
			ArrayList<String> list = new ArrayList<>();
			list.addAll(keySet);

			return list.get(new java.util.Random().nextInt(list.size()));
		}
	}

	private static class RoundRobin {

		/**
		 * Cursor into the unweighted key list, shared across requests and guarded by the class
		 * lock.
		 */
		private static Integer pos = 0;

		private static String getServer() {

			Set<String> keySet = serverMap.keySet();
			List<String> list = new ArrayList<>();
			list.addAll(keySet);

			String server = null;

			synchronized (RoundRobin.class) {
				if (pos >= list.size()) {
					pos = 0;
				}

				server = list.get(pos);
				pos++;
			}

			return server;
		}
	}

	/**
	 * 内容处理接口
	 */
	public static interface ResponseHandler {
		/**
		 * 
		 * @param request
		 * @param resp
		 * @param content
		 *            原始响应内容
		 * @return 处理结果，false表示继续按原样处理；true表示原始数据不再返回
		 */
		abstract boolean handle(HttpServletRequest request, HttpServletResponse resp, String content) throws ServletException, IOException;
	}

	/**
	 * Set by loadConfig and read on every request for proxy_policy, so a reload affects later
	 * requests.
	 */
	private Properties hs_pros;
	
	
	/**
	 * Starts one probe thread per server in each map without waiting; callbacks move entries
	 * between maps, which ConcurrentHashMap's weakly consistent iterators tolerate during
	 * iteration.
	 */
	private void healthCheck(){
		log.info("start health check...");
		//check valid servers health ,if can't connect then put this server to invalid map
		Iterator<Map.Entry<String, Integer>> serverMapIt = serverMap.entrySet().iterator();
		while(serverMapIt.hasNext())
		{
			Map.Entry<String, Integer> serverOption = serverMapIt.next();
			
			NetCheck nc = new NetCheck(serverOption.getKey(),new NetChekListener() {
				
				@Override
				public void onChek(String uri, boolean reachable) {
					if(!reachable){
						invalidServerMap.put(uri, serverMap.remove(uri));
					}
				}
			});
			
			nc.start();
		}
		//check invalid servers health ,if can connect then put this server to valid map
		Iterator<Map.Entry<String, Integer>> invalidServerMapIt = invalidServerMap.entrySet().iterator();
		while(invalidServerMapIt.hasNext())
		{
			Map.Entry<String, Integer> serverOption = invalidServerMapIt.next();
			
			NetCheck nc = new NetCheck(serverOption.getKey(),new NetChekListener() {
				
				@Override
				public void onChek(String uri, boolean reachable) {
					if(reachable){
						serverMap.put(uri, invalidServerMap.remove(uri));
					}
				}
			});
			
			nc.start();
		}
	}
	
	/**
	 * A server counts as reachable only if opening a stream to its base URL succeeds; any
	 * IOException, including an HTTP error status, marks it unreachable and logs the message.
	 */
	private class NetCheck extends Thread{
		
		private String uri;
		private NetChekListener listener;
		
		public NetCheck(String uri,NetChekListener listener) {
			this.uri = uri;
			this.listener = listener;
		}
		
		public boolean httpCheck(String uri){
			
			try {
				URL url = new URL(uri);
				InputStream is = url.openStream();
				is.close();
			} catch (IOException e) {
				log.warning(e.getMessage());
				return false;
			} 
			return true;
		}
		
		@Override
		public void run() {
			this.listener.onChek(uri,httpCheck(uri));
		}
		
		
	}
	
	
	/**
	 * Callback receiving each probe result from a NetCheck thread, not the caller's thread.
	 */
	public interface NetChekListener 
	{
			void onChek(String uri,boolean reachable);
			
	}
	
	
}
