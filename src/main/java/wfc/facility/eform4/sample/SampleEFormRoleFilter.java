/*
 * Decides role membership by comparing the requested role name with the session attribute
 * eform_role. The match is exact and case-sensitive, and a session without that attribute never
 * matches.
 */
package wfc.facility.eform4.sample;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wfc.facility.eform4.filter.EFormRoleFilter;

/**
 * SampleEFormRoleFilter类
 * 
 * E-Form角色判定过滤器的一个简单实现。
 * 
 * 继承E-Form角色判定过滤器后，在本例中实现了一个简单的角色判定规则，如果
 * 传递进来的参数和session中的角色名称一致，则返回true，否则一律返回false。
 * 
 */
public class SampleEFormRoleFilter extends EFormRoleFilter {

	/**
	 * 在本过滤器类构造中，将request作为角色过滤器的一个本地属性，在判定时
	 * 与session中定义的角色名称做以对比。
     * 
     * @param request 由容器传递给Servlet的HttpServletRequest请求对象。
     * @see EFormRoleFilter
	 */
	private HttpServletRequest request;
    
	public SampleEFormRoleFilter(HttpServletRequest request) {
		
		super(request);
		this.request = request;
    
	}
	/**
	 * 判定请求携带的角色名称是否合法。
	 * 
	 * 取出session中的eform_role属性，与给定的角色名称做以对比。如果对比成功，
	 * 则判定请求携带合法有效的角色名称。
	 * 
     * @param roleName 需要进行判定的角色名称
	 * @return 判定合法时返回true，其余情况一律返回false。
	 */
    public boolean hasRole(String roleName) {
    	// getSession() creates a session if none exists; a new session has no eform_role, so the
    	// check gives false.
    	HttpSession session = this.request.getSession();
    	String role = (String)session.getAttribute("eform_role");
    	return roleName.equals(role);
    }
}
