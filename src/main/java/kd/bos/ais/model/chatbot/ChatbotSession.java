/*
 * Holds what a client needs to join a chatbot session: the session ID, the server host, the
 * application ID and the welcome text. There is no explicit constructor, so every field starts
 * null and is filled through the setters, and toString returns the JSON produced by
 * SerializationUtils.
 */
package kd.bos.ais.model.chatbot;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ChatbotSession {

    /**
     * chatbot Id
     */
    private String sessionId;

    /**
     * 服务器地址
     */
    private String serverHost;

    /**
     * 应用Id
     */
    private String appId;

    /**
     * 欢迎语
     */
    private String welcome;

    @Override
    public String toString() {
        // Emits the four fields as JSON, which makes the session readable when printed or
        // concatenated.
        return SerializationUtils.toJsonString(this);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getWelcome() {
        return welcome;
    }

    public void setWelcome(String welcome) {
        this.welcome = welcome;
    }
}
