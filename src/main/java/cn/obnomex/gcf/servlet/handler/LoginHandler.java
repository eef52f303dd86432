/*
 * Records a successful login from a proxied response body. The body is parsed as a ResultDTO, and
 * a status code of "200" stores its result as the session's user attribute, which PageReviewFilter
 * checks.
 */
package cn.obnomex.gcf.servlet.handler;

import cn.obnomex.gcf.base.ResultDTO;
import cn.obnomex.gcf.util.HttpProxy;
import cn.obnomex.gcf.util.gson.GsonUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>类名称：</b>LoginHandler<br/>
 * <b>类描述：</b>登录处理<br/>
 */
public class LoginHandler implements HttpProxy.ResponseHandler{


    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response, String body) throws ServletException, IOException {

        try {
            if (body != null && body.trim().length() > 0) {
                ResultDTO resultDTO = GsonUtil.gson2Obj(body, ResultDTO.class);
                if (resultDTO != null && resultDTO.getStatusCode().equals("200")) {
                    request.getSession().setAttribute("user", resultDTO.getResult());
                    // A new session ID after login means an ID handed out before login no longer
                    // reaches the logged-in session.
                    request.changeSessionId(); //登录后更换会话编号
                }
            }
        } catch (Exception e) {
            // Parse or session errors are printed and ignored, and the method returns false in
            // every case.
            e.printStackTrace();
        }

        return false;
    }
}
