/*
 * Replaces each data item value written as a key between tilde marks with a value looked up for
 * that key, by default a session attribute of the request. getInstance picks the class named in
 * EFormConfig and builds it through a public constructor that takes the request, so a configured
 * class must extend this one. filter is final, so subclasses change the lookup only by overriding
 * getMacroValue.
 */
package wfc.facility.eform4.filter;

import java.lang.reflect.Constructor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wfc.facility.eform4.config.EFormConfig;
import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.exception.EFormFilterNotFoundException;

/**
 * 宏取值过滤器
 */
public class EFormMacroFilter implements EFormFilter {
    private HttpServletRequest request;

    protected EFormMacroFilter(HttpServletRequest request) {
        this.request = request;
    }

    public static EFormMacroFilter getInstance(HttpServletRequest request) {
        String className = EFormConfig.getEFormMacroFilterInstance();
        if (className == null) {
            return new EFormMacroFilter(request);
        }
        else {
            try {
                Class cls = Class.forName(className);
                Constructor cst = cls.getConstructor(new Class[] {HttpServletRequest.class});
                return (EFormMacroFilter) cst.newInstance(new Object[] {request});
            }
            catch (Exception ex) {
                // Any loading, constructor lookup, construction or cast failure is wrapped in the
                // unchecked EFormFilterNotFoundException.
                throw new EFormFilterNotFoundException(ex);
            }
        }
    }

    public final EFormData filter(EFormData eFormData) {
        for (int s = 0; s < eFormData.itemList.size(); s++) {
            EFormDataItem item = (EFormDataItem) eFormData.itemList.get(s);
            // The length check skips a lone tilde; for example ~userName~ yields the key userName,
            // and two tildes yield an empty key.
            if (item.value != null && item.value.length() > 1 && item.value.startsWith("~") &&
                item.value.endsWith("~")) {
                String keyStr = item.value.substring(1, item.value.length() -
                        1);
                // The value becomes whatever getMacroValue returns, which is null when the session
                // has no attribute for the key.
                item.value = getMacroValue(keyStr);
            }
        }
        return eFormData;
    }

    /**
     * 取得宏对应的值
     * @param macro String
     * @return String
     */
    protected String getMacroValue(String macro) {
        // getSession creates a session when the request has none.
        HttpSession session = request.getSession();
        String value = (String) session.getAttribute(macro);
        return value;
    }

}
