/*
 * Loads a web.xml-style descriptor once and keeps its settings for the rest of the program:
 * display name, welcome pages, maximum upload size, and servlet and filter mappings. getInstance
 * creates the single instance on its first call and runs init. init finds web.xml on the classpath
 * root or in the working directory and passes the stream to readXml. Server reads these values to
 * build its deployment, and FileManager reads the upload limit. The getters return the internal
 * collections themselves, so a change made by any caller is seen by every later reader.
 */
package cn.obnomex.gcf.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ServletFactory {
	private static ServletFactory instance;
	private String displayName;
	private long maxUploadSize;
	/**
	 * Keyed by servlet class simple name; a later mapping whose class has the same simple name
	 * replaces the earlier one.
	 */
	private Map<String,ServletMapping> servletMappings = new HashMap<String,ServletMapping>();
	private Map<String,FilterMapping> filterMappings = new HashMap<String,FilterMapping>();
	/**
	 * Keeps the document order of the welcome-file elements.
	 */
	private List<String> welcomePages = new ArrayList<String>();
	
	private ServletFactory()
	{
	}
	
	public static ServletFactory getInstance()
	{
		if(instance == null)
		{
			instance = new ServletFactory();
			// init runs inside the first getInstance call, so the first caller already receives
			// the loaded settings.
			instance.init();
		}
		return instance;
	}
	
	/**
	 * 读取xml文件内配置
	 * @param is 文件输入流
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void readXml(InputStream is)
	{
		try {
			// 定义XML解析句柄
			SAXReader saxReader = new SAXReader();
			// 解析XML文档
			Document document = saxReader.read(is);
			//取得XML根
			Element root = document.getRootElement();
			// Any failure inside this try stops reading at that point: settings read earlier stay,
			// and later ones keep their defaults (null name, zero size, empty collections); a
			// missing display-name element fails here.
			displayName = root.element("display-name").getTextTrim();
			
			//读取欢迎页
			Element welcomePageList = root.element("welcome-file-list");
			for(Iterator<Element> iter = welcomePageList.elementIterator("welcome-file");iter.hasNext();)
			{
				Element welcomePageElement = iter.next();
				String welcomePage = welcomePageElement.getTextTrim();
				welcomePages.add(welcomePage);
			}
			
			//读取上传配置
			Element maxUploadSizeElement = root.element("max-upload-size");
			//使用JavaScript引擎解析表达式形式的大小配置
			ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("js");
			// An expression such as "10*1024*1024" evaluates to 10485760, which is printed as
			// "10485760" and parsed as a long; a fractional result such as "1024/3" makes
			// parseLong throw, and reading stops.
			maxUploadSize = Long.parseLong(jsEngine.eval("Number("+
            maxUploadSizeElement.getTextTrim()+").toString()").toString());
			
			for(Iterator<Element> iter = root.elementIterator("servlet-mapping");iter.hasNext();)
			{
				ServletMapping servletMapping = new ServletMapping();
				Element servletMappingElement = iter.next();
				Element servletClassElement = servletMappingElement.element("servlet-class");
				Element urlPatternElement = servletMappingElement.element("url-pattern");
				// An unknown class name throws ClassNotFoundException, which ends reading at this
				// mapping.
				servletMapping.setClazz((Class) Class.forName(servletClassElement.getTextTrim()));
				servletMapping.setUrlPattern(urlPatternElement.getTextTrim());
				Iterator<Element> paramIter = servletMappingElement.elementIterator("init-param");
				Map<String,String> initParams = new HashMap<String,String>();
				for(;paramIter.hasNext();)
				{
					Element param = paramIter.next();
					Element paramName = param.element("param-name");
					Element paramValue = param.element("param-value");
					// A repeated param-name keeps the last value.
					initParams.put(paramName.getTextTrim(),paramValue.getTextTrim());
				}
				servletMapping.setInitParams(initParams);
				servletMappings.put(servletMapping.getClazz().getSimpleName(),servletMapping);
			}
			
			for(Iterator<Element> iter = root.elementIterator("filter-mapping");iter.hasNext();)
			{
				FilterMapping filterMapping = new FilterMapping();
				Element filterMappingElement = iter.next();
				Element filterClassElement = filterMappingElement.element("filter-class");
				// filter-name is stored on the mapping, but the map key and the filter name Server
				// registers are the class simple name.
				Element filterNameElement = filterMappingElement.element("filter-name");
				Element urlPatternElement = filterMappingElement.element("url-pattern");
				filterMapping.setClazz((Class) Class.forName(filterClassElement.getTextTrim()));
				filterMapping.setName(filterNameElement.getTextTrim());
				filterMapping.setUrlPattern(urlPatternElement.getTextTrim());
				Iterator<Element> paramIter = filterMappingElement.elementIterator("init-param");
				Map<String,String> initParams = new HashMap<String,String>();
				for(;paramIter.hasNext();)
				{
					Element param = paramIter.next();
					Element paramName = param.element("param-name");
					Element paramValue = param.element("param-value");
					initParams.put(paramName.getTextTrim(),paramValue.getTextTrim());
				}
				filterMapping.setInitParams(initParams);
				filterMappings.put(filterMapping.getClazz().getSimpleName(),filterMapping);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Runs after success or failure. If init found no web.xml, is is null and this throws
			// a NullPointerException out to the caller of getInstance.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化
	 */
	public void init()
	{	
		String path = "/web.xml";
		// The classpath root is tried first, then web.xml in the working directory.
		InputStream is = ServletFactory.class.getResourceAsStream(path);
		if(is == null)
		{
			String userPath = System.getProperty("user.dir");
			path = userPath + path;
			try {
				is = new FileInputStream(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		readXml(is);
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getMaxUploadSize() {
		return maxUploadSize;
	}

	public Map<String, ServletMapping> getServletMappingList() {
		// Returns the live map, not a copy.
		return servletMappings;
	}
	
	public Map<String, FilterMapping> getFilterMappingList() {
		return filterMappings;
	}

	public List<String> getWelcomePagesList() {
		return welcomePages;
	}
}
