/*
 * Holds one servlet registration, meaning the servlet class, the URL pattern it serves and its
 * init parameters, set and read through plain accessors.
 */
package cn.obnomex.gcf.base;

import java.util.Map;

import javax.servlet.Servlet;

/**
 * <b>类名称：</b>ServletMapping<br/>
 * <b>类描述：</b>web.xml中servlet-mapping的配置项<br/>
 */
public class ServletMapping {
	/**
	 * The bound to Servlet subtypes lets only servlet classes be stored here.
	 */
	private Class<? extends Servlet> clazz;
	private String urlPattern;
	private Map<String,String> initParams;

	public Class<? extends Servlet> getClazz() {
		return clazz;
	}

	public void setClazz(Class<? extends Servlet> clazz) {
		this.clazz = clazz;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public Map<String, String> getInitParams() {
		return initParams;
	}

	public void setInitParams(Map<String, String> initParams) {
		this.initParams = initParams;
	}
}
