/*
 * Starts an embedded Undertow HTTP server that hosts one servlet deployment built from the
 * settings held by ServletFactory. main creates a Server and calls init. init first runs
 * initConfig to read host and port. It then builds a DeploymentInfo from the factory's display
 * name, welcome pages, servlets and filters, deploys and starts it, and serves it under the
 * context path. initConfig must run first because it sets the static appPath and appWar that the
 * deployment uses. The static fields are shared state; FileManager also reads fileResourcePath.
 */
package cn.obnomex.gcf;

import cn.obnomex.gcf.base.FilterMapping;
import cn.obnomex.gcf.base.ServletFactory;
import cn.obnomex.gcf.base.ServletMapping;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.PathHandler;
import io.undertow.server.handlers.resource.FileResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.FilterInfo;
import io.undertow.servlet.api.ServletInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

public class Server {
	public Logger log = Logger.getLogger(Server.class.getSimpleName());

	/**
	 * Replaced with a fresh Properties object on each initConfig call, holding whatever the last
	 * config file contained.
	 */
	public static Properties prop;
	/**
	 * Default used when no config.properties is found; host and port are overwritten only when a
	 * file is loaded.
	 */
	public static int port = 9085;
	public static String host = "localhost";
	public static String appPath = "/myapp";
	public static String appWar = "myapp.war";
	/**
	 * Relative to the working directory; served as static resources, and FileManager puts its
	 * upload directory beside it.
	 */
	public static String fileResourcePath = "webapp";

	public static void main(String[] args) throws ServletException {
		new Server().init();
	}

	/**
	 * 初始化Server配置
	 */
	public void initConfig() {
		// The first getInstance call here triggers reading web.xml; for a display name "shop",
		// appPath becomes "/shop" and appWar "shop.war".
		appPath = "/" + ServletFactory.getInstance().getDisplayName();
		appWar = ServletFactory.getInstance().getDisplayName() + ".war";
		prop = new Properties();
		String configPath = "/config.properties";
		// Looks at the classpath root first, then falls back to config.properties in the working
		// directory.
		InputStream is = Server.class
				.getResourceAsStream(configPath);
		if (is == null) {
			String userPath = System.getProperty("user.dir");
			configPath = userPath + configPath;
			try {
				is = new FileInputStream(configPath);
			} catch (FileNotFoundException e) {
				// 工作目录下也没有，使用默认配置
			}
		}
		try {
			// When neither location has the file, is stays null and the defaults above remain.
			if (is != null)
			{
				prop.load(is);
				is.close();
				// The file must contain both host and port; getProperty returns null for a missing
				// key, and the resulting NullPointerException is not caught by the IOException
				// handler.
				host = prop.getProperty("host").trim();
				// A non-numeric port throws NumberFormatException out of initConfig.
				port = Integer.parseInt(prop.getProperty("port").trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化服务器
	 * @throws ServletException servletException
	 */
	public void init() throws ServletException {
		// 读取Server配置
		initConfig();

		// 创建服务器部署信息实例
		DeploymentInfo servletBuilder = Servlets.deployment();

		//设置vfs目录
		FileResourceManager resourceManager = new FileResourceManager(new File(fileResourcePath), 1L);
		servletBuilder.setClassLoader(getClass().getClassLoader())
		.setContextPath(appPath)
		.setDeploymentName(appWar)
		.setResourceManager(resourceManager);

		//设置默认页
		servletBuilder.addWelcomePages(ServletFactory.getInstance().getWelcomePagesList());

		//设置Servlet配置
		servletBuilder.addServlets(initServlets());
		
		//设置Filter配置
		servletBuilder.addFilters(initFilters());
		
		//设置Filter路径映射
		for(Map.Entry<String,FilterMapping> f : ServletFactory.getInstance().getFilterMappingList().entrySet())
		{
			// The key is the filter class simple name, the same name initFilters registers the
			// filter under, so this mapping attaches to that filter; it applies to REQUEST
			// dispatches only, not forwards or includes.
			servletBuilder.addFilterUrlMapping(f.getKey(), f.getValue().getUrlPattern(), DispatcherType.REQUEST);
		}

		//创建服务器部署管理器实例
		DeploymentManager manager = Servlets.defaultContainer().addDeployment(
				servletBuilder);

		//部署这个服务器实例
		manager.deploy();

		// start must follow deploy and returns the handler chain for the deployed servlets.
		HttpHandler appHandler = manager.start();

		//添加路径处理器 将一些路径加入处理器路由
		PathHandler path = Handlers.path(Handlers.redirect(appPath))
				.addPrefixPath(appPath, appHandler);
		// Binds the listener to the host and port taken from initConfig, or to the defaults.
		Undertow server = Undertow.builder().addHttpListener(port, host)
				.setHandler(path).build();
		server.start();
	}

	/**
	 * 初始化服务器路由表
	 * @return 服务器信息列表
	 */
	public List<ServletInfo> initServlets() {
		List<ServletInfo> infoList = new ArrayList<ServletInfo>();
		for(Map.Entry<String,ServletMapping> s : ServletFactory.getInstance()
				.getServletMappingList().entrySet())
		{
			// The servlet name is the map key, the class simple name.
			ServletInfo servletInfo = Servlets.servlet(s.getKey(),
					s.getValue().getClazz());
			for(Map.Entry<String,String> p : s.getValue().getInitParams().entrySet())
			{
				servletInfo.addInitParam(p.getKey(),p.getValue());
			}
			// Each servlet gets exactly one URL pattern from its mapping.
			servletInfo.addMappings(s.getValue().getUrlPattern());
			infoList.add(servletInfo);
		}
		return infoList;
	}
	
	/**
	 * 初始化服务器过滤器路由表
	 * @return 服务器过滤器信息列表
	 */
	public List<FilterInfo> initFilters() {
		List<FilterInfo> infoList = new ArrayList<FilterInfo>();
		for(Map.Entry<String,FilterMapping> f : ServletFactory.getInstance()
				.getFilterMappingList().entrySet())
		{
			// Filters are registered here without URL patterns; init adds those afterwards.
			FilterInfo filterInfo = Servlets.filter(f.getKey(),
					f.getValue().getClazz());
			for(Map.Entry<String,String> p : f.getValue().getInitParams().entrySet())
			{
				filterInfo.addInitParam(p.getKey(),p.getValue());
			}
			infoList.add(filterInfo);
		}
		return infoList;
	}
}
