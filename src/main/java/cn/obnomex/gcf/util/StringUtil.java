package cn.obnomex.gcf.util;

/**
 * <b>类名称：</b>StringUtil<br/>
 * <b>类描述：</b>字符串工具<br/>
 */
public class StringUtil {

	/**
	 * 判断字符串是否为空
	 * @param str 字符串
	 * @return null、空串或只含空白时为true
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
}
