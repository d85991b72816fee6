/*
 * Lists the three actions a chatbot reply can trigger, and fromName maps a name to its constant
 * without regard to case.
 */
package kd.bos.ais.model.chatbot;

/**
 * chatbot动作
 */
public enum ChatbotActionEnum {
    /**
     * chatbot返回sesseionid，执行动作，创建会话窗口
     */
    NewChatbotSession,

    /**
     * aquery 结果显示（aquery dsl） 翻译为 列表公式
     */
    ShowSearchResultForm,

    /**
     * yishou返回代码显示聊天单据新页签
     */
    ShowBillForm;

    public static ChatbotActionEnum fromName(String name) {
        // Example: "showbillform" matches ShowBillForm; an unknown name or null matches nothing,
        // because equalsIgnoreCase(null) is false, and the method returns null.
        for (ChatbotActionEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
