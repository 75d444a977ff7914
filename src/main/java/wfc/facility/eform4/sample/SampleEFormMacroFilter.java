/*
 * Supplies E-Form macro values for the sample forms: the current date parts, a display name chosen
 * by the session's eform_role, and fixed placeholder user details. All values are computed once in
 * the constructor and held in a Properties object, and getMacroValue only looks names up in it, so
 * a filter reflects the date and role at the moment it was built.
 */
package wfc.facility.eform4.sample;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wfc.facility.eform4.filter.EFormMacroFilter;

/**
 * SampleEFormMacroFilter类
 * 
 * E-Form宏过滤器的一个简单实现。
 * 
 * 继承E-Form宏过滤器后，在本例中实现了一个简单的宏过滤器。宏的值在构造时
 * 一次性计算好，存放在map属性中，按宏名称查找。
 * 
 */
public class SampleEFormMacroFilter extends EFormMacroFilter {

	/**
	 * 在本过滤器类构造中，实现map属性的定义。
     * 
     * @param request 由容器传递给Servlet的HttpServletRequest请求对象。
     * @see EFormMacroFilter
	 */
	private HttpServletRequest request;
	/**
	 * Macro name to value, filled once by getMap and never changed afterwards.
	 */
	private Properties map;
    
	public SampleEFormMacroFilter(HttpServletRequest request) {
		
		super(request);
		this.request = request;
		// Must run after this.request is assigned, because getMap reads the session from it.
		this.map = getMap();
    
	}

	private Properties getMap() {
	  // getSession() with no argument creates a session when there is none, and that new session
	  // then has no eform_role.
	  HttpSession session = this.request.getSession();
	  Properties p = new Properties();
	  p.setProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	  p.setProperty("year", new SimpleDateFormat("yyyy").format(new Date())); // 本年
	  p.setProperty("month", new SimpleDateFormat("MM").format(new Date())); // 本月
	  p.setProperty("day", new SimpleDateFormat("dd").format(new Date())); // 本日
	  
	  // The recognised roles each map to one name; a missing or unrecognised role falls through to
	  // the default set at 358.
	  String role = (String)session.getAttribute("eform_role");
	  if ("user".equals(role)) p.setProperty("username", "我");
	  if ("dept_manager".equals(role)) p.setProperty("username", "部门经理");
	  if ("corp_manager".equals(role)) p.setProperty("username", "事业部总经理");
	  if (!p.containsKey("username")) p.setProperty("username", "不详");
	  // Fixed sample values that are the same for every user.
	  p.setProperty("user-gender", "男");
	  p.setProperty("user-dept", "某部门");
	  p.setProperty("user-address", "保密");
	  p.setProperty("user-telephone", "88888888");
	  
	  return p;
  }
	/**
     * 获取给定宏名称对应的值。
     * 
     * 请参考EFormMacroFilter类中getMacroValue()方法的注释。
     * 
     * @param macroName 需要进行解析的宏名称。
     * @return 该宏对应的具体值，如果指定macroName无法解析，则返回null。
     */
	public String getMacroValue(String macroName) 
	{
		return  map.getProperty(macroName);
    }
}
