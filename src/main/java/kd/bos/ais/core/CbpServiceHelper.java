/*
 * Calls the dialogue platform's CbpService in the ai cloud and cbp app through the biz-service
 * dispatcher, using the current request's account, tenant or user open id. Both methods log call
 * failures instead of throwing and return a fallback: false from the init check, and a session
 * with no fields set from newSession.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.model.chatbot.ChatbotSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 对话平台调用工具类
 *
 */
public class CbpServiceHelper {

    private static final String AI_CLOUD_ID = "ai";
    private static final String CBP_APP_ID = "cbp";
    private static final String CBP_SERVICE_NAME = "CbpService";

    private static Log log = LogFactory.getLog(CbpServiceHelper.class);

    /**
     * 对话平台服务不一定存在，这里要catch住异常。
     * @return 是否初始化完成。
     */
    public static boolean isXiaoKInit() {
        String accountId = RequestContext.get().getAccountId();
        String tenantId = RequestContext.get().getTenantId();
        long start = System.currentTimeMillis();
        try {
            // The result is cast to boolean, so a null or non-Boolean reply throws and the catch
            // turns it into false.
            boolean init = (boolean) DispatchServiceHelper.invokeBizService(
                    AI_CLOUD_ID, CBP_APP_ID, CBP_SERVICE_NAME,
                    "isLittleKInit",
                    new Object[]{accountId, tenantId});
            log.info(String.format("CbpService.isLittleKInit() 耗时：%sms，结果：%s",
                    System.currentTimeMillis() - start, init));
            return init;
        } catch (Exception e) {
            log.warn(String.format("%s.isLittleKInit() invoke fail. %s", CBP_SERVICE_NAME, e.getMessage()));
        }
        return false;
    }

    /**
     * 请求cbp新建会话
     *
     * @return 会话，失败时会话id为空
     */
    public static ChatbotSession newSession() {
        ChatbotSession cs = new ChatbotSession();
        String openId = RequestContext.get().getUserOpenId();
        try {
            long start = System.currentTimeMillis();
            String jsonString = (String) DispatchServiceHelper.invokeBizService(
                    AI_CLOUD_ID, CBP_APP_ID, CBP_SERVICE_NAME,
                    "newSession",
                    new Object[]{openId});
            // Only whether the reply was non-empty is logged, never its content; an empty or null
            // reply is printed as it is.
            log.info(String.format("CbpService.newSession() 耗时：%sms，结果：%s",
                    System.currentTimeMillis() - start, StringUtils.isNotEmpty(jsonString) ? "call result not null" : jsonString));
            // A null reply fails here or on the next line, and the catch then returns the
            // still-empty session.
            JSONObject all = SerializationUtils.fromJsonString(jsonString, JSONObject.class);
            JSONObject data = all.getJSONObject("data");
            if(data == null){
                // 没有data时只记录警告，不打印异常栈。
                log.warn(String.format("CbpService.newSession()接口返回结果里没有data。返回结果：%s",
                        StringUtils.isNotEmpty(jsonString) ? "call result not null" : jsonString));
                return cs;
            }
            // The fields are copied without checks, so a missing key leaves that field null.
            cs.setSessionId(data.getString("sessionId"));
            cs.setAppId(data.getString("appId"));
            cs.setServerHost(data.getString("serverHost"));

            String welcome = data.getString("welcome");
            cs.setWelcome(welcome);

            // A missing sessionId is only logged. The session is still returned, and callers check
            // the id themselves.
            if (cs.getSessionId() == null || cs.getSessionId().isEmpty()) {
                log.warn(String.format("对话平台newSession()接口返回结果里没有sessionId。返回结果：%s",
                        StringUtils.isNotEmpty(jsonString) ? "call result not null" : jsonString));
            }
        } catch (Exception e) {
            log.warn(String.format("%s.newSession() invoke fail. %s", CBP_SERVICE_NAME, e.getMessage()), e);
        }
        return cs;
    }
}
