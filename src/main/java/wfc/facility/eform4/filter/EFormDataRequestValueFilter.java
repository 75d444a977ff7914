/*
 * Rebuilds the data item list from HTTP request parameters by walking the form description's items
 * in order and reading values by parameter name. Ungrouped items pair posted values with stored
 * items by position. Consecutive items that share a group name are collected and then emitted
 * together, row by row, like a table. Only items whose op is write take posted values, and names
 * absent from the request keep their stored values. The result replaces eFormData.itemList, and a
 * missing data ID is filled with a random UUID.
 */
package wfc.facility.eform4.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormDescItem;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;

/**
 * 用HTTP Reuqest的参数值替换eformdata本身的值
 */
public class EFormDataRequestValueFilter implements EFormFilter {
    /**
     * Request whose parameters, keyed by description item name, supply the new values.
     */
    private HttpServletRequest request;

    public EFormDataRequestValueFilter(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * 更新数据
     * @param eFormData 表单数据
     * @return EFormData
     */
    public EFormData filter(EFormData eFormData) {
        EFormHelper eFormHelper = EFormManager.getEFormHelper();
        EForm eForm = eFormHelper.getEForm(eFormData.eFormID, eFormData.eFormVer);
        EFormDesc eFormDesc = eForm.getEFormDesc();
        // A record without an ID is treated as new and is given a random UUID string.
        if (eFormData.eFormDataID == null || "".equals(eFormData.eFormDataID)) {
            eFormData.eFormDataID = UUID.randomUUID().toString();
        }
        // The new item list is built in description order; groupItemNameList and
        // groupItemValueCount hold the names and the largest value count of the group currently
        // being read.
        List dataItemList = new ArrayList();
        String currentGroupName = null;
        List groupItemNameList = new ArrayList();
        int groupItemValueCount = 0;
        for (int s = 0; s < eFormDesc.itemMap.size(); s++) {
            EFormDescItem item = (EFormDescItem) eFormDesc.itemMap.getValue(s);
            if (item.groupName == null || "".equals(item.groupName)) {
                // The servlet API returns null when the parameter is absent, which sends control
                // to the branch that keeps the stored items untouched.
                String[] values = request.getParameterValues(item.name);
                EFormDataItem[] dataItems = eFormData.getEFormDataItem(item.name);
                if (values != null) {
                    for (int j = 0; j < values.length; j++) {
                        // Posted values pair with stored items by index; stored items past
                        // values.length are not copied, so two stored values and one posted value
                        // leave one item.
                        if (j < dataItems.length) {
                            if (dataItems[j].op == EFormRoleFilter.OP_WRITE) {
                                dataItems[j].value = values[j];
                            }
                            dataItemList.add(dataItems[j]);
                        } else {
                            // Extra posted values become new items that take the op of the first
                            // stored item, so at least one stored item must exist for this name.
                            EFormDataItem dataItem = new EFormDataItem(item.name,values[j]);
                            dataItem.op = dataItems[0].op;
                            dataItemList.add(dataItem);
                        }
                    }
                } else {
                    for (int j = 0; j < dataItems.length; j++) {
                        dataItemList.add(dataItems[j]);
                    }
                }
            } else { //分组
                // A group is a run of consecutive description items with the same group name; a
                // change of name starts a new name list and resets the count.
                if (currentGroupName == null || !currentGroupName.equals(item.groupName)) {
                    currentGroupName = item.groupName;
                    groupItemNameList = new ArrayList();
                    groupItemValueCount = 0;
                }
                String[] values = request.getParameterValues(item.name);
                if (values == null) { //请求参数中无此控件名
                    EFormDataItem[] dataItems = eFormData.getEFormDataItem(item.name);
                    // The group's row count is the largest count over its names, taken from posted
                    // values or, when a name is not posted, from its stored items.
                    groupItemValueCount = Math.max(dataItems.length,
                                                   groupItemValueCount);
                } else {
                    groupItemValueCount = Math.max(values.length,
                                                   groupItemValueCount);
                }
                groupItemNameList.add(item.name);
                // nextItem stays null on the last description item, which closes any group still
                // open.
                EFormDescItem nextItem = null;
                if (s == eFormDesc.itemMap.size() - 1) { //最后一个了
                }
                else {
                    nextItem = (EFormDescItem) eFormDesc.itemMap.getValue(s + 1);
                }
                // When the group ends, its values are laid out as names by rows; for example,
                // names a and b with three posted a values and two stored b values give three
                // rows.
                if (nextItem == null || !currentGroupName.equals(nextItem.groupName)) { //分组已终结
                    String[][] groupValues = new
                         String[groupItemNameList.size()][groupItemValueCount];
                    for (int it = 0; it < groupItemNameList.size(); it++) {
                        String name = (String) groupItemNameList.get(it);
                        String[] itemValues = request.getParameterValues(name);
                        if (itemValues == null) { //请求参数中无此控件名，保留原有的值
                            EFormDataItem[] dataItems = eFormData.getEFormDataItem(name);
                            itemValues = new String[dataItems.length];
                            for (int r = 0; r < dataItems.length; r++) {
                                itemValues[r] = dataItems[r].value;
                            }
                        }
                        // Each column uses the same source that was counted above, so its length
                        // never exceeds the row count and arraycopy stays in bounds; shorter
                        // columns leave null cells.
                        System.arraycopy(itemValues, 0, groupValues[it], 0, itemValues.length);
                    }
                    // Items are emitted row by row, as a0, b0, a1, b1, a2, b2; in the example b2
                    // is a new item whose value is null.
                    for (int r = 0; r < groupItemValueCount; r++) {
                        for (int t = 0; t < groupItemNameList.size(); t++) {
                            String name = (String) groupItemNameList.get(t);
                            EFormDataItem[] dataItems = eFormData.getEFormDataItem(name);
                            if (r < dataItems.length) { //原有的项目
                                if (dataItems[r].op == EFormRoleFilter.OP_WRITE) {
                                    dataItems[r].value = groupValues[t][r];
                                }
                                // Every item of the group, old or new, is stamped with the group
                                // name, which is taken from the item that closed the group.
                                dataItems[r].groupName = item.groupName;
                                dataItemList.add(dataItems[r]);
                            } else { //新加的项目
                                EFormDataItem dataItem = new EFormDataItem(name,groupValues[t][r]);
                                dataItem.op = dataItems[0].op;
                                dataItem.groupName = item.groupName;
                                dataItemList.add(dataItem);
                            }
                        }
                    }
                    // Clearing the name makes a later item that reuses this group name, after an
                    // ungrouped item, open a fresh group instead of appending to the finished name
                    // list.
                    currentGroupName = null;
                }
            }
        }
        // Data items whose names are not in the description are not carried over, since only
        // description names are visited.
        eFormData.itemList = dataItemList;
        return eFormData;
    }

}
