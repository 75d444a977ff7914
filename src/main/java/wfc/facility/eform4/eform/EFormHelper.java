package wfc.facility.eform4.eform;

import java.io.InputStream;

/**
 * <p>
 * EForm Helper。扩展点实现。
 */
public interface EFormHelper {

    /**
     * <p>
     * 注册表单描述。
     * 
     * @param strEFormID 表单ID
     * @param iEFormVer 表单版本
     * @param is 表单描述XML输入流
     * @return 表单
     * @see wfc.facility.eform4.eform.EForm
     * @see wfc.facility.eform4.eform.EFormDesc
     */
    public EForm registerEForm(String strEFormID, int iEFormVer, InputStream is);

    /**
     * <p>
     * 获取表单。
     * 
     * @param strEFormID 表单ID
     * @param iEFormVer 表单版本
     * @return 表单
     * @see wfc.facility.eform4.eform.EForm
     * @see wfc.facility.eform4.eform.EFormDesc
     */
    public EForm getEForm(String strEFormID, int iEFormVer);

    /**
     * <p>
     * 获取表单ID表。
     * 
     * @return 所有已经注册的表单ID。
     */
    public String[] getAllEFormID();

    /**
     * <p>
     * 获取已注册的表单版本表。
     * 
     * @param strEFormID 表单ID
     * @return 所有已经注册的表单版本。
     */
    public int[] getEFormAllVersion(String strEFormID);

    /**
     * <p>
     * 获取已注册表单ID对应的最新版本。
     * 
     * @param strEFormID 表单ID
     * @return 表单最新版本号
     */
    public int getEFormLatestVersion(String strEFormID);

    /**
     * <p>
     * 删除注册过的表单描述。
     * 
     * @param strEFormID 表单ID
     * @param iEFormVer 表单版本
     * @return 是否删除成功。
     */
    public boolean unregisterEForm(String strEFormID, int iEFormVer);
}
