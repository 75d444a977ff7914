/*
 * Holds one named field value of an eForm record, with an op permission value and an optional
 * group name that only the full XML output and toString show. A null or empty value means the
 * field is empty.
 */
package wfc.facility.eform4.data;

import java.io.Serializable;

/** eFormItem 容器类 */
public class EFormDataItem implements Serializable {
	public String name		= null;
	public String value		= null;
	public int op			= 0;
	public String groupName	= null;
	
	
	public EFormDataItem(String name) {
		this.name = name;
	}
	
	
	public EFormDataItem(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	
	public EFormDataItem(String name, String value, int op) {
		this.name = name;
		this.value = value;
		this.op = op;
	}
	
	
	/** 转换为可读字符串 */
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(new StringBuffer("[").append(name).toString());
		if (groupName != null && !"".equals(groupName)) {
			sb.append(new StringBuffer("(").append(groupName).append(")").toString());
		}
		sb.append(", ");
		// Empty values print as <null>, e.g. [title(g1), <null>, 0] for an empty grouped item.
		if (value == null || "".equals(value)) {
			sb.append("<null>");
		} else {
			sb.append(value);
		}
		sb.append(new StringBuffer(", ").append(op).append("]").toString());
		return new String(sb);
	}
}
