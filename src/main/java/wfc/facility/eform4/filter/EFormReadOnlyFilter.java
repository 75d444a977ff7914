/*
 * Marks every data item and every attachment as read-only by setting op to OP_READ, which
 * overrides whatever the role filter granted; attachments are walked by index through
 * attachmentMap.getValue.
 */
package wfc.facility.eform4.filter;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataAttachment;
import wfc.facility.eform4.data.EFormDataItem;

/**
 * 将所有的控件值设为只读
 */
public class EFormReadOnlyFilter implements EFormFilter {

    public EFormData filter(EFormData eFormData) {
        for (int s = 0; s < eFormData.itemList.size(); s++) {
            EFormDataItem item = (EFormDataItem) eFormData.itemList.get(s);
            item.op = EFormRoleFilter.OP_READ;
        }
        for (int s = 0; s < eFormData.attachmentMap.size(); s++) {
            EFormDataAttachment attachment = (EFormDataAttachment)
                    eFormData.attachmentMap.getValue(s);
            attachment.op = EFormRoleFilter.OP_READ;
        }
        return eFormData;
    }

}
