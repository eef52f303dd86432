/*
 * Holds a backend reply's status code and result text as strings, readable only through getters.
 */
package cn.obnomex.gcf.base;

/**
 * <b>类名称：</b>ResultDTO<br/>
 * <b>类描述：</b>后端API服务器的返回结果<br/>
 */
public class ResultDTO {
	private String statusCode; //状态码，"200"为成功
	private String result; //结果内容

	public String getStatusCode() {
		return statusCode;
	}

	public String getResult() {
		return result;
	}
}
