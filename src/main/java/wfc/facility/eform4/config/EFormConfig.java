/*
 * Reads EForm settings from the shared Config store through static getters, so callers never spell
 * the config keys themselves. Each getter is a single lookup that returns whatever Config.get
 * gives back. The exception is the root path, which tries the eform4 key, falls back to the older
 * key and throws when both are absent. Per-action settings use keys of the form
 * eform.action.<name>.<suffix>, so one action name selects its msgname, target, url and validate
 * entries.
 */
package wfc.facility.eform4.config;

import wfc.facility.eform4.exception.EFormMissingConfigItemException;
import wfc.service.config.Config;

/** 读取 EForm 用到的 Config 信息. */
public class EFormConfig {
	/** config 根路径 */
	public static String getEFormPath() {
		String path = Config.get("eform4.path");
		// Falls back to the older key only when the eform4 key is absent; an empty string is
		// returned as is.
		if (path == null) {
			path = Config.get("eform.path");
		}
		// When neither key is set, this fails at once rather than handing callers a null root
		// path.
		if (path == null) {
			throw new EFormMissingConfigItemException();
		}
		return path;
	}

	/** EForm 运行时的帮助类 */
	public static String getEFormHelperInstance() {
		return Config.get("eform.helper.instance");
	}

	/** EForm 运行时的宏过滤器类 */
	public static String getEFormMacroFilterInstance() {
		return Config.get("eform.macro.filter.instance");
	}

	/** EForm 运行时的角色过滤器类 */
	public static String getEFormRoleFilterInstance() {
		return Config.get("eform.role.filter.instance");
	}

	/** EForm 运行时默认的权限值 */
	public static String getEFormRoleDefaultOp() {
		return Config.get("eform.role.default.op");
	}

	/** EForm 所支持的动作名 */
	public static String getEFormAction() {
		return Config.get("eform.action");
	}

	/** EForm 动作对应的消息名 */
	public static String getEFormActionMsgname(String actionName) {
		// For action "save" this looks up eform.action.save.msgname; a null actionName yields
		// eform.action.null.msgname because StringBuffer appends "null".
		return Config.get(new StringBuffer("eform.action.").append(actionName).append(".msgname").toString());
	}

	/** EForm 动作对应的目标框架 */
	public static String getEFormActionTarget(String actionName) {
		return Config.get(new StringBuffer("eform.action.").append(actionName).append(".target").toString());
	}

	/** EForm 动作对应的执行页面 */
	public static String getEFormActionUrl(String actionName) {
		return Config.get(new StringBuffer("eform.action.").append(actionName).append(".url").toString());
	}

	/** EForm 动作是否需要验证 */
	public static String getEFormActionValidate(String actionName) {
		return Config.get(new StringBuffer("eform.action.").append(actionName).append(".validate").toString());
	}
}
