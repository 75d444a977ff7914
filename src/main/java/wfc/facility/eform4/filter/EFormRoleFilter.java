/*
 * Sets the op of each data item and attachment from the read and write role lists of its matching
 * entry in the form description, which is found by form ID and version. getInstance may build a
 * subclass named in EFormConfig through its request constructor. filter and getItemOp are final,
 * so subclasses change only hasRole, which by default asks the servlet container whether the user
 * is in the role. The default value and request value filters change only items left at OP_WRITE.
 */
package wfc.facility.eform4.filter;

import java.lang.reflect.Constructor;

import javax.servlet.http.HttpServletRequest;

import wfc.facility.eform4.config.EFormConfig;
import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataAttachment;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormDescAttachment;
import wfc.facility.eform4.eform.EFormDescItem;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;
import wfc.facility.eform4.exception.EFormFilterNotFoundException;

/**
 * 用户权限过滤器
 * 用于过滤掉用户对数据条目的无效访问请求
 */
public class EFormRoleFilter implements EFormFilter {

    /**
     * Access levels written into op; a higher number grants more access.
     */
    public static final int OP_WRITE = 2;
    public static final int OP_READ = 1;
    public static final int OP_NONE = 0;

    private HttpServletRequest request;

    protected EFormRoleFilter(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Returns the subclass named in EFormConfig when there is one, and otherwise this class; any
     * failure is wrapped in EFormFilterNotFoundException.
     */
    public static EFormRoleFilter getInstance(HttpServletRequest request) {
        String className = EFormConfig.getEFormRoleFilterInstance();
        if (className == null) {
            return new EFormRoleFilter(request);
        }
        else {
            try {
                Class cls = Class.forName(className);
                Constructor cst = cls.getConstructor(new Class[] {HttpServletRequest.class});
                return (EFormRoleFilter) cst.newInstance(new Object[] {request});
            }
            catch (Exception ex) {
                throw new EFormFilterNotFoundException(ex);
            }
        }

    }

    public final EFormData filter(EFormData eFormData) {
        EFormHelper eFormHelper = EFormManager.getEFormHelper();
        EForm eForm = eFormHelper.getEForm(eFormData.eFormID, eFormData.eFormVer);
        EFormDesc eFormDesc = eForm.getEFormDesc();
        for (int s = 0; s < eFormData.itemList.size(); s++) {
            EFormDataItem item = (EFormDataItem) eFormData.itemList.get(s);
            // Every data item and attachment name must have an entry in the description, since the
            // lookup result goes straight to getItemOp.
            EFormDescItem eFormDescItem = (EFormDescItem) eFormDesc.itemMap.
                                          get(item.name);
            item.op = getItemOp(eFormDescItem);
        }
        for (int s = 0; s < eFormData.attachmentMap.size(); s++) {
            EFormDataAttachment attachment = (EFormDataAttachment)eFormData.attachmentMap.getValue(s);
            EFormDescAttachment attachmentDesc = (EFormDescAttachment)eFormDesc.attachmentMap.get(attachment.name);
            attachment.op = getItemOp(attachmentDesc);
        }
        return eFormData;
    }

    /**
     * 查看对具体条目的操作权限
     * @param eFormDescItem EFormDescItem
     * @return int
     */
    private final int getItemOp(EFormDescItem eFormDescItem){
        // Write roles are checked before read roles, so a user holding a role in both lists gets
        // OP_WRITE, and roles set but none held give OP_NONE; for example, write {admin}, read
        // {staff} and a user in staff give OP_READ.
        if (eFormDescItem.writeRoleList.size() == 0 &&
            eFormDescItem.readRoleList.size() == 0) { //无角色设置，为可写
            return OP_WRITE;
        }
        for (int q = 0; q < eFormDescItem.writeRoleList.size(); q++) { //查可写
            String roleName = (String) eFormDescItem.writeRoleList.get(q);
            boolean b = hasRole(roleName); //若用户的角色在writeRole内
            if (b) {
                return OP_WRITE;
            }
        }
        for (int q = 0; q < eFormDescItem.readRoleList.size(); q++) { //查可读
            String roleName = (String) eFormDescItem.readRoleList.get(q);
            boolean b = hasRole(roleName); //若用户的角色在readRole内
            if (b) {
                return OP_READ;
            }
        }
        return OP_NONE;

    }

    /**
     * 查看是否有附件的操作权限
     * @param eFormDescAttachment EFormDescAttachment
     * @return int
     */
    private final int getItemOp(EFormDescAttachment eFormDescAttachment){
        // Same rule as for items, applied to an attachment's role lists.
        if (eFormDescAttachment.writeRoleList.size() == 0 &&
            eFormDescAttachment.readRoleList.size() == 0) { //无角色设置，为可写
            return OP_WRITE;
        }
        for (int q = 0; q < eFormDescAttachment.writeRoleList.size(); q++) { //查可写
            String roleName = (String) eFormDescAttachment.writeRoleList.get(q);
            boolean b = hasRole(roleName); //若用户的角色在writeRole内
            if (b) {
                return OP_WRITE;
            }
        }
        for (int q = 0; q < eFormDescAttachment.readRoleList.size(); q++) { //查可读
            String roleName = (String) eFormDescAttachment.readRoleList.get(q);
            boolean b = hasRole(roleName); //若用户的角色在readRole内
            if (b) {
                return OP_READ;
            }
        }
        return OP_NONE;
    }

    /**
     * 判断用户是否有此角色，默认按容器角色判断，可由继承本类的子类完成具体工作
     * @param role String
     * @return boolean
     */
    protected boolean hasRole(String role){
        // A null request or role counts as not held, so without a request every entry that has any
        // role set ends at OP_NONE.
        return request != null && role != null && request.isUserInRole(role);
    }
}
