/*
 * Handles POST requests by handing each request and response, with a new LoginHandler, to the
 * single HttpProxy instance.
 */
package cn.obnomex.gcf.servlet;

import cn.obnomex.gcf.servlet.handler.LoginHandler;
import cn.obnomex.gcf.util.HttpProxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>类名称：</b>LoginServlet<br/>
 * <b>类描述：</b>登录请求，转发至后端API服务器并由LoginHandler保存登录用户<br/>
 */
public class LoginServlet extends HttpServlet {

	/**
	 * Only doPost is overridden, so other HTTP methods get HttpServlet's default handling.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		HttpProxy.getInstance().process(req, resp, new LoginHandler());
	}
}
