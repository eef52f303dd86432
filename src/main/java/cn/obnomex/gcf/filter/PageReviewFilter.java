/*
 * Controls page access by the session's user attribute. In doFilter, the request path is first
 * cleaned of doubled slashes. Some GET and POST requests from logged-in sessions are then handed
 * to HttpProxy. Whitelisted paths go through next; the login page ends the session, and any other
 * request without a user is redirected. init fills the three whitelists from filter init
 * parameters and adds fixed entries. redirect and getQueryStr build the target URL with a from
 * value, and redirect relies on the "base" attribute that doFilter sets first.
 */
package cn.obnomex.gcf.filter;

import cn.obnomex.gcf.Server;
import cn.obnomex.gcf.util.HttpProxy;
import cn.obnomex.gcf.util.StringUtil;
import cn.obnomex.gcf.util.gson.GsonUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>类名称：</b>PageReviewFilter<br/>
 * <b>类描述：</b>页面权限过滤器<br/>
 */
public class PageReviewFilter implements Filter {

    public Logger log = Logger.getLogger(Server.class.getSimpleName());

    /**
     * Exact-match paths that skip the session check; init always appends "/error.html".
     */
    private List<String> pageAccess = new ArrayList<String>(); //页面放行

    /**
     * Path prefixes matched with startsWith, so "/static/" admits "/static/js/a.js".
     */
    private List<String> folderAccess = new ArrayList<String>(); //目录放行

    /**
     * Exact-match paths kept apart from pages only by their init parameter kind; init appends
     * "/login".
     */
    private List<String> servletAccess = new ArrayList<String>(); //访问放行

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletResponse response = (HttpServletResponse) servletResponse;

        HttpServletRequest request = (HttpServletRequest) servletRequest;

        // Set before any branch because redirect prefixes its target with this context path.
        request.setAttribute("base", request.getContextPath());

        String pathInfo = request.getPathInfo();

        // For example, servlet path "/a" and path info "//b.html" give "/a//b.html", which the
        // loop below cleans to "/a/b.html". The loop repeats because a single replace turns "///"
        // into "//".
        String region = request.getServletPath() + (pathInfo == null ? "" : pathInfo);
        //清理多余斜杠
        while (region.indexOf("//") != -1) region = region.replace("//", "/");

        //判断是否动态代理操作
        boolean isMappingAjax = !StringUtil.isBlank(request.getHeader("url-mapping"));
        // A non-blank url-mapping header disables both proxy branches. valueOf throws
        // IllegalArgumentException for a method name with no matching constant. Methods other than
        // GET and POST go straight to the checks below.
        switch (HttpProxy.RequestMethod.valueOf(request.getMethod())) {
            case GET:
                boolean isMappingGet = !StringUtil.isBlank(request.getParameter("userId")) && !StringUtil.isBlank(request.getParameter("token"));
                // The GET is proxied only when userId and token equal the id and token fields of
                // the JSON held in the session's user attribute.
                if (!isMappingAjax && isMappingGet && request.getSession().getAttribute("user") != null) {
                    JsonObject jsonObject = GsonUtil.gson2Obj(request.getSession().getAttribute("user").toString(), JsonObject.class);
                    if (jsonObject != null && jsonObject.get("id").getAsString().equals(request.getParameter("userId"))
                            && jsonObject.get("token").getAsString().equals(request.getParameter("token"))) {
                        HttpProxy.getInstance().process(request, response);
                        return;
                    }
                }
                break;
            case POST:
                // Only multipart or urlencoded bodies count. A non-XMLHttpRequest form post from a
                // logged-in session is proxied without comparing any parameters.
                boolean isFormPost = !StringUtil.isBlank(request.getContentType()) && (request.getContentType().startsWith("multipart/form-data")
                        || request.getContentType().startsWith("application/x-www-form-urlencoded"));
                boolean isAjaxPost = !StringUtil.isBlank(request.getHeader("X-Requested-With")) && request.getHeader("X-Requested-With").equals("XMLHttpRequest");
                if (!isMappingAjax && !isAjaxPost && isFormPost && request.getSession().getAttribute("user") != null) {
                    HttpProxy.getInstance().process(request, response);
                    return;
                }
                break;
        }

        // Whitelisted paths pass before the logout and session checks, so they open without a
        // login.
        if (this.unFilter(region)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        //退出过滤
        if (region.equals("/login.html")) {
            // Requesting the login page invalidates the current session, which logs the user out.
            request.getSession().invalidate();
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Without a session user, index.html paths go to the login page and every other protected
        // path goes to the error page; both carry a from value.
        if (region.endsWith("index.html") && request.getSession().getAttribute("user") == null) {
            this.redirect(request, response, "/login.html", true);
            return;
        }

        //拦截判断
        if (request.getSession().getAttribute("user") == null) {
            this.redirect(request, response, "/error.html", true);
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Only names with exactly three dot-separated parts whose first part is "access" (any
        // case) are used. For example, "access.page.home" adds its value to pageAccess. An unknown
        // middle part makes Access.valueOf throw, which fails init.
        Enumeration<String> em = filterConfig.getInitParameterNames();
        while (em.hasMoreElements()) {
            String key = em.nextElement();
            if (key.split("\\.").length != 3) continue;
            if (!key.split("\\.")[0].equalsIgnoreCase(Access.class.getSimpleName())) continue;
            switch (Access.valueOf(key.split("\\.")[1].toUpperCase())) {
                case PAGE:
                    pageAccess.add(filterConfig.getInitParameter(key));
                    break;
                case FOLDER:
                    folderAccess.add(filterConfig.getInitParameter(key));
                    break;
                case SERVLET:
                    servletAccess.add(filterConfig.getInitParameter(key));
                    break;
            }
        }
        // Appended after the configured entries, so the error page, static files and login path
        // always stay open.
        pageAccess.add("/error.html");
        folderAccess.add("/static/");
        servletAccess.add("/login");
    }

    /**
     * <b>函数名称：</b>unFilter<br/>
     * <b>函数描述：</b>放行判断<br/>
     *
     * @param url
     * @return boolean
     */
    private boolean unFilter(String url) {
        // Returns true at the first match, checking exact pages, then folder prefixes, then exact
        // servlet paths.
        for (String item : pageAccess) {
            if (url.equals(item)) return true;
        }
        for (String item : folderAccess) {
            if (url.startsWith(item)) return true;
        }
        for (String item : servletAccess) {
            if (url.equals(item)) return true;
        }
        return false;
    }

    /**
     * <b>函数名称：</b>redirect<br/>
     * <b>函数描述：</b>跳转处理<br/>
     *
     * @param request
     * @param response
     * @param url
     * @param withFlag
     */
    private void redirect(HttpServletRequest request, HttpServletResponse response, String url, boolean withFlag) {

        // XMLHttpRequest callers get a JSON body holding the target URL instead of a redirect.
        boolean flag = !StringUtil.isBlank(request.getHeader("X-Requested-With")) && request.getHeader("X-Requested-With").equals("XMLHttpRequest");

        if (flag) {
            Map<String, String> result = new HashMap<String, String>();
            try {
                if (withFlag) {
                    String from = request.getRequestURI();
                    String param = this.getQueryStr(request);
                    // Ampersands become %26 so the whole original query stays inside one from
                    // value. For example, URI "/ctx/index.html" with query "a=1&b=2" gives from
                    // "/ctx/index.html?a=1%26b=2".
                    if (!StringUtil.isBlank(param)) from += "?" + param.replaceAll("&", "%26");
                    // Joined with ? or & depending on whether url already has a query. When
                    // withFlag is false the JSON is just an empty object.
                    result.put("url", url + (url.indexOf("?") == -1 ? "?" : "&") + "from=" + from);
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("utf-8");
                response.getWriter().write(GsonUtil.obj2gson(result));
                response.getWriter().flush();
                response.getWriter().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (withFlag) {
                    String from = request.getRequestURI();
                    String param = this.getQueryStr(request);
                    if (!StringUtil.isBlank(param)) from += "?" + param.replaceAll("&", "%26");
                    url += (url.indexOf("?") == -1 ? "?" : "&") + "from=" + from;
                }
                response.setCharacterEncoding("utf-8");
                // The base context path from doFilter is prepended to url, while from already
                // holds the full request URI.
                response.sendRedirect(request.getAttribute("base") + url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <b>函数名称：</b>getQueryStr<br/>
     * <b>函数描述：</b>转换为查询字符串<br/>
     *
     * @param request
     * @return java.lang.String
     */
    private String getQueryStr(HttpServletRequest request) {

        String queryStr = "";

        // Builds k=v pairs joined by & and skips the to and error keys. Blank values are dropped
        // and the rest are joined by commas, so a=[1,"",2] and b=[""] give "a=1,2&b=". Values are
        // not URL-encoded.
        Map<String, String[]> paraMap = request.getParameterMap();
        for (String k : paraMap.keySet()) {
            if ("to".equals(k) || "error".equals(k)) continue;
            String[] vArr = paraMap.get(k);
            String v = "";
            for (String item : vArr) {
                if (StringUtil.isBlank(item)) continue;
                v += "," + item;
            }
            if (!"".equals(v)) v = v.substring(1);
            queryStr += "&" + k + "=" + v;
        }
        if (!"".equals(queryStr)) queryStr = queryStr.substring(1);

        return queryStr;
    }

    @Override
    public void destroy() {}

    //区域访问枚举
    private enum Access {

        /**
         * Read from the middle part of an init parameter name to choose which list receives its
         * value.
         */
        PAGE,
        FOLDER,
        SERVLET;
    }
}
