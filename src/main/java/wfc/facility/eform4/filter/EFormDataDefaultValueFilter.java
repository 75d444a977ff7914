/*
 * Gives writable data items that have a null or empty value the default value declared for the
 * same name in the form description, which is found by form ID and version through the
 * EFormManager helper. It reads op, so op must already be set, as EFormRoleFilter does; read-only
 * and hidden items stay empty.
 */
package wfc.facility.eform4.filter;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormDescItem;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;

/**
 * 设置默认值
 */
public class EFormDataDefaultValueFilter implements EFormFilter {

    public EFormData filter(EFormData eFormData) {
        EFormHelper eFormHelper = EFormManager.getEFormHelper();
        EForm eForm = eFormHelper.getEForm(eFormData.eFormID,
                                           eFormData.eFormVer);
        EFormDesc eFormDesc = eForm.getEFormDesc();
        for (int d = 0; d < eFormData.itemList.size(); d++) {
            EFormDataItem item = (EFormDataItem) eFormData.itemList.get(d);
            if ((item.value == null || "".equals(item.value)) &&
                item.op == EFormRoleFilter.OP_WRITE) {
                // Every item name must have an entry in the description's itemMap, because the
                // lookup result is used directly.
                EFormDescItem descItem = (EFormDescItem) eFormDesc.itemMap.get(
                        item.name);
                item.value = descItem.defaultValue;
            }
        }
        return eFormData;
    }

}
