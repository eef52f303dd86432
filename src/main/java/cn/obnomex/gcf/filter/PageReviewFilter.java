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

    private List<String> pageAccess = new ArrayList<String>(); //页面放行

    private List<String> folderAccess = new ArrayList<String>(); //目录放行

    private List<String> servletAccess = new ArrayList<String>(); //访问放行

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletResponse servletResponse2 = (HttpServletResponse) servletResponse;

        HttpServletRequest servletRequest2 = (HttpServletRequest) servletRequest;

        servletRequest2.setAttribute("base", servletRequest2.getContextPath());

        String pathInfo = servletRequest2.getPathInfo();

        String region = servletRequest2.getServletPath() + (pathInfo == null ? "" : pathInfo);
        //清理多余斜杠
        while (region.indexOf("//") != -1) region = region.replace("//", "/");

        //判断是否动态代理操作
        boolean isMappingAjax = !StringUtil.isBlank(servletRequest2.getHeader("url-mapping"));
        switch (HttpProxy.RequestMethod.valueOf(servletRequest2.getMethod())) {
            case GET:
                boolean isMappingGet = !StringUtil.isBlank(servletRequest2.getParameter("userId")) && !StringUtil.isBlank(servletRequest2.getParameter("token"));
                if (!isMappingAjax && isMappingGet && servletRequest2.getSession().getAttribute("user") != null) {
                    JsonObject jsonObject = GsonUtil.gson2Obj(servletRequest2.getSession().getAttribute("user").toString(), JsonObject.class);
                    if (jsonObject != null && jsonObject.get("id").getAsString().equals(servletRequest2.getParameter("userId"))
                            && jsonObject.get("token").getAsString().equals(servletRequest2.getParameter("token"))) {
                        HttpProxy.getInstance().process(servletRequest2, servletResponse2);
                        return;
                    }
                }
                break;
            case POST:
                boolean isFormPost = !StringUtil.isBlank(servletRequest2.getContentType()) && (servletRequest2.getContentType().startsWith("multipart/form-data")
                        || servletRequest2.getContentType().startsWith("application/x-www-form-urlencoded"));
                boolean isAjaxPost = !StringUtil.isBlank(servletRequest2.getHeader("X-Requested-With")) && servletRequest2.getHeader("X-Requested-With").equals("XMLHttpRequest");
                if (!isMappingAjax && !isAjaxPost && isFormPost && servletRequest2.getSession().getAttribute("user") != null) {
                    HttpProxy.getInstance().process(servletRequest2, servletResponse2);
                    return;
                }
                break;
        }

        if (this.unFilter(region)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        //退出过滤
        if (region.equals("/login.html")) {
            servletRequest2.getSession().invalidate();
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        if (region.endsWith("index.html") && servletRequest2.getSession().getAttribute("user") == null) {
            this.redirect(servletRequest2, servletResponse2, "/login.html", true);
            return;
        }

        //拦截判断
        if (servletRequest2.getSession().getAttribute("user") == null) {
            this.redirect(servletRequest2, servletResponse2, "/error.html", true);
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Enumeration em = filterConfig.getInitParameterNames();
        while (em.hasMoreElements()) {
            String key = (String) em.nextElement();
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
     * @param servletRequest2
     * @param servletResponse2
     * @param url
     * @param withFlag
     */
    private void redirect(HttpServletRequest servletRequest2, HttpServletResponse servletResponse2, String url, boolean withFlag) {

        boolean flag = !StringUtil.isBlank(servletRequest2.getHeader("X-Requested-With")) && servletRequest2.getHeader("X-Requested-With").equals("XMLHttpRequest");

        if (flag) {
            Map<String, String> result = new HashMap<String, String>();
            try {
                if (withFlag) {
                    String from = servletRequest2.getRequestURI();
                    String param = this.getQueryStr(servletRequest2);
                    if (!StringUtil.isBlank(param)) from += "?" + param.replaceAll("&", "%26");
                    result.put("url", url + (url.indexOf("?") == -1 ? "?" : "&") + "from=" + from);
                }
                servletResponse2.setContentType("application/json");
                servletResponse2.setCharacterEncoding("utf-8");
                servletResponse2.getWriter().write(GsonUtil.obj2gson(result));
                servletResponse2.getWriter().flush();
                servletResponse2.getWriter().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (withFlag) {
                    String from = servletRequest2.getRequestURI();
                    String param = this.getQueryStr(servletRequest2);
                    if (!StringUtil.isBlank(param)) from += "?" + param.replaceAll("&", "%26");
                    url += (url.indexOf("?") == -1 ? "?" : "&") + "from=" + from;
                }
                servletResponse2.setCharacterEncoding("utf-8");
                servletResponse2.sendRedirect(servletRequest2.getAttribute("base") + url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <b>函数名称：</b>getQueryStr<br/>
     * <b>函数描述：</b>转换为查询字符串<br/>
     *
     * @param servletRequest2
     * @return java.lang.String
     */
    private String getQueryStr(HttpServletRequest servletRequest2) {

        String queryStr = "";

        Map<String, String[]> paraMap = servletRequest2.getParameterMap();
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

        PAGE,
        FOLDER,
        SERVLET;
    }
}
