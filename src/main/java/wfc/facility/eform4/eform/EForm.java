package wfc.facility.eform4.eform;

import java.io.InputStream;
import java.util.List;

import wfc.facility.eform4.data.EFormData;

/**
 * <p>
 * 一个表单。扩展点实现。
 */
public interface EForm {

    /**
     * <p>
     * 获取表单描述。
     * 
     * @return 表单描述。
     */
    public EFormDesc getEFormDesc();

    /**
     * <p>
     * 获取表单描述的校验XSD。
     * 
     * @return 表单描述的校验XSD，如果描述的版本与用户使用的版本不一致，返回null。
     */
    public InputStream getEFormValidateXSD();

    /**
     * <p>
     * 获取表单数据。
     * <p>
     * 可以支持缓存。
     * 
     * @param strKey 表单数据Key
     * @return 表单数据。如果描述的版本与用户使用的版本不一致，返回null。
     * @see wfc.facility.eform4.data.EFormData
     */
    public EFormData getEFormData(String strKey);

    /**
     * <p>
     * 获取表单属性上的附件数据。
     * <p>
     * 可以支持缓存。
     * 
     * @param strKey 表单数据Key
     * @param strAttachName 附件名
     * @return 附件输入流。
     */
    public InputStream getEFormDataAttachment(String strKey, String strAttachName);

    /**
     * <p>
     * 保存表单数据。
     * <p>
     * 如果已经保存，则新数据覆盖旧数据。
     * 
     * @param dataToSet 要保存的表单数据
     * @return 应用层自定义。其中，如果为null表示成功，非null表示错误码。
     * @see wfc.facility.eform4.data.EFormData
     */
    public String setEFormData(EFormData dataToSet);

    /**
     * <p>
     * 保存表单数据的附件数据。
     * 
     * @param dataToSet
     * @param strAttachName
     * @param inAttach
     * @param strAttachFileName
     * @param iFileLength
     * @return 应用层自定义。其中，如果为null表示成功，非null表示错误码。
     */
    public String setEFormDataAttachment(EFormData dataToSet, String strAttachName, InputStream inAttach,
            String strAttachFileName, int iFileLength);

    /**
     * <p>
     * 清空表单属性上的附件数据。
     * 
     * @param dataToModify
     * @param strAttachName
     * @return 应用层自定义。其中，如果为null表示成功，非null表示错误码。
     */
    public String removeEFormDataAttachment(EFormData dataToModify, String strAttachName);

    /**
     * <p>
     * 删除表单数据。
     * 
     * @param strKey 表单数据Key
     * @return 应用层自定义。其中，如果为null表示成功，非null表示错误码。
     */
    public String removeEFormData(String strKey);

    /**
     * <p>
     * 条件查询表单数据。
     * 
     * @param strXPathQuery 条件语句，XPath语法规范。
     * @return 结果集
     * @see wfc.facility.eform4.data.EFormData
     */
    public List queryEFormData(String strXPathQuery);

}
