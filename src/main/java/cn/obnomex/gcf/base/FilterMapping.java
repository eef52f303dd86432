/*
 * Holds one filter registration, meaning the filter class, its name, the URL pattern it covers and
 * its init parameters, filled through setters and read back through getters.
 */
package cn.obnomex.gcf.base;

import java.util.Map;

import javax.servlet.Filter;

/**
 * <b>类名称：</b>FilterMapping<br/>
 * <b>类描述：</b>web.xml中filter-mapping的配置项<br/>
 */
public class FilterMapping {
	private Class<? extends Filter> clazz;
	private String name;
	private String urlPattern;
	private Map<String,String> initParams;

	public Class<? extends Filter> getClazz() {
		return clazz;
	}

	public void setClazz(Class<? extends Filter> clazz) {
		this.clazz = clazz;
	}

	public void setName(String name) {
		this.name = name;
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

	/**
	 * Keeps the caller's map reference without copying it, so later changes to that map show
	 * through getInitParams.
	 */
	public void setInitParams(Map<String, String> initParams) {
		this.initParams = initParams;
	}
}
