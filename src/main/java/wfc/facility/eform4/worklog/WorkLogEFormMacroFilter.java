/*
 * Resolves work-log macros from the caller's network identity. The user name is looked up in the
 * configuration, first by the client IP address and then by the lower-cased client host name.
 * "user" returns that name, "datetime" returns today's date with the name in full-width
 * parentheses, and any other macro gives an empty string. The lookup is repeated on each call, so
 * configuration changes take effect without rebuilding the filter.
 */
package wfc.facility.eform4.worklog;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import wfc.facility.eform4.filter.EFormMacroFilter;
import wfc.service.config.Config;

/**
 * WorkLogEFormMacroFilter类
 * 
 * 工作日志E-Form宏过滤器的一个简单实现。
 * 在本例中实现了一个简单的宏过滤器，宏的定义没有任何要求，只需在传递的时候和
 * 使用时匹配。
 * 
 */
public class WorkLogEFormMacroFilter extends EFormMacroFilter {
    /**
	 * 在本过滤器类构造中，request附在本过滤器的request属性中。
     * 
     * @param request 由容器传递给Servlet的HttpServletRequest请求对象。
     * @see EFormMacroFilter
	 */
	private HttpServletRequest request;
	public WorkLogEFormMacroFilter(HttpServletRequest request) {
		super(request);
		this.request = request;
	}
	/**
     * 获取给定宏名称对应的值。
     * 
     * 请参考EFormMacroFilter类中getMacroValue()方法的注释。
     * 
     * 用户名按客户端IP地址从配置项eform.worklog.ip.*中查找，找不到时再按客户端
     * 机器名（小写）从配置项eform.worklog.host.*中查找。
     * 
     * @param macroName 需要进行解析的宏名称。
     * @return user返回用户名，datetime返回当前日期加用户名；用户名未配置时可能为
     * null。其他宏名称返回空字符串。
     */
	public String getMacroValue(String macroName) {
		String user = "";
		String addr = this.request.getRemoteAddr();
		// The servlet container may return the IP address here when it does not resolve host
		// names, and in that case the fallback at 701 queries an IP under the host key.
		String host = this.request.getRemoteHost();
		// The key is "eform.worklog.ip." followed by the address, for example the address exactly
		// as the container reports it.
		user = Config.get(new StringBuffer("eform.worklog.ip.").append(addr).toString());
		if (user == null)
		{
			user = Config.get(new StringBuffer("eform.worklog.host.").append(host.toLowerCase()).toString());
		}
		if ("user".equals(macroName)) return user;
		
		// A user that was not found is appended by StringBuffer as the text "null", giving the
		// date followed by "（null）".
		if ("datetime".equals(macroName)) return new StringBuffer().append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("（").append(user).append("）").toString();
		// Unknown macro names give an empty string, not null.
		return "";
    }
}
