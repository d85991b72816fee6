/*
 * Holds one constant: the form id of the analysis app menu form.
 */
package kd.bos.ais.model.searcher;

public class SearcherConstant {

	/**
	 * 轻分析应用菜单表单标识
	 */
	public static final String QING_APP_MENU_FORM_ID = "qing_analysis_app_menu";
}
