/*
 * Dispatches a chatbot action by reflection to a method of a new executor that holds the form
 * view. execute() matches the action enum's name against the declared methods, ignoring case, and
 * passes the event arguments only when they are not blank. It returns that method's result.
 * Reflection failures are logged and shown to the user as an error, and null is returned.
 */
package kd.bos.ais.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.ShowBillFormData;
import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.ais.model.chatbot.ChatbotSession;
import kd.bos.ais.util.ShowFormUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 小k的事件处理器。
 * 每次执行都新建实例并持有view对象。
 *
 */
public class ChatbotActionExecutor {
	
	private static Log log = LogFactory.getLog(ChatbotActionExecutor.class);

	private IFormView view;

	/**
	 * 小k事件执行。
	 * @param view view
	 * @param action action
	 * @param eventArgs eventArgs
	 * @return 执行成功后的返回值，没有则为null
	 */
	public static Object execute(IFormView view, ChatbotActionEnum action, String eventArgs) {
		ChatbotActionExecutor executor = new ChatbotActionExecutor();
		executor.setView(view);
		String methodName = action.name();
		try {
			// getDeclaredMethods gives no fixed order and includes every declared method, so the
			// first case-insensitive match wins; e.g. action SHOWBILLFORM finds showBillForm.
			for(Method m : executor.getClass().getDeclaredMethods()) {
				// 忽略大小写匹配方法名，不判断参数个数。
				if(m.getName().equalsIgnoreCase(methodName)) {
					return invokeMethod(executor, m, eventArgs);
				}
			}
			log.info(String.format("未实现的搜索事件：%s", action.name()));
		} catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			String msg = CommonUtil.getStackTrace(e)  ;
			log.warn("搜索遇到问题。" + msg);
			view.showErrMessage(msg, ResManager.loadKDString("搜索遇到问题","ChatbotActionExecutor_0","bos-ais-core", new Object[0]));
		}
		return null;
	}

	private static Object invokeMethod(ChatbotActionExecutor executor, Method m, String eventArgs)
			throws IllegalAccessException, InvocationTargetException {
		// A blank argument calls the method with no parameters, so a method that expects one fails
		// with IllegalArgumentException, which execute() reports.
		if(StringUtils.isBlank(eventArgs)) {
			return m.invoke(executor);
		} else {
			return m.invoke(executor, eventArgs);
		}
	}

	/**
	 * 向对话平台请求新建会话。
	 * 会话用来唯一确定这次聊天过程。
	 *
	 * @return 会话，异常时为null
	 */
	public ChatbotSession newChatbotSession() {
		try{
			ChatbotSession cs = CbpServiceHelper.newSession();
			// The helper reports failure with an empty id rather than throwing, so this check
			// shows the same tip as the catch below.
			if(cs.getSessionId() == null || cs.getSessionId().isEmpty()) {
				showNewSessionErrorNotification();
			}
			return cs;
		}catch (Exception e){
			log.warn(e);// 异常不往上抛。
			showNewSessionErrorNotification();
			// Unlike the empty-id case, an exception gives null instead of a session.
			return null;
		}
	}

	private void showNewSessionErrorNotification() {
		view.showTipNotification(ResManager.loadKDString("小k还没准备好，请稍后再试","ChatbotActionExecutor_1","bos-ais-core", new Object[0]));
	}

	public void showSearchResultForm(String args) {
		// {"appId":"ai3","billFormId":"imm_stocksearchbill","filters":[["billno","like","aa"]]}
		BillSearchParam billSearchParam = SerializationUtils.fromJsonString(args, BillSearchParam.class);
		// The args JSON maps onto BillSearchParam, as in the sample above. Bad JSON throws, and
		// execute() sees it wrapped as InvocationTargetException.
		ShowFormUtil.showBillListByFilterInApp(billSearchParam, view);
	}

	public void showBillForm(String args) {
		// {"appId":"ai","billFormId":"ai_demo","billPkId":"5f856de500000008000632f5"}
		ShowBillFormData data = SerializationUtils.fromJsonString(args, ShowBillFormData.class);

		ShowFormUtil.openBill(data.getAppId(), data.getBillFormId(), data.getBillPkId(), view);
	}

	public void setView(IFormView view) {
		this.view = view;
	}

}
