/*
 * Holds one attachment of an eForm record: its element name, an optional code, a file name and
 * size, and an op permission value that the download servlets compare with
 * EFormRoleFilter.OP_READ. Each constructor fills more fields than the one before it and leaves
 * the rest null or 0.
 */
package wfc.facility.eform4.data;

import java.io.Serializable;

/** eFormAttachment 容器类 */
public class EFormDataAttachment implements Serializable {
	public String code		= null;
	public String name		= null;
	public String filename	= null;
	public int size			= 0;
	public int op			= 0;
	
	
	public EFormDataAttachment(String name) {
		this.name = name;
	}
	
	
	public EFormDataAttachment(String name, String code) {
		this.name = name;
		this.code = code;
	}
	
	
	public EFormDataAttachment(String name, String code, String filename, int size) {
		this.name = name;
		this.code = code;
		this.filename = filename;
		this.size = size;
	}
	
	
	public EFormDataAttachment(String name, String code, String filename, int size, int op) {
		this.name = name;
		this.code = code;
		this.filename = filename;
		this.size = size;
		this.op = op;
	}
	
	
	/** 转换为可读字符串 */
	public String toString() {
		// Without a file name only name and op are shown, e.g. [photo, 0].
		if (filename == null || "".equals(filename)) {
			return new StringBuffer("[").append(name).append(", ").append(op).append("]").toString();
		} else {
			return new StringBuffer("[").append(name).append(", ").append(filename).append(", ").append(size).append(", ").append(op).append("]").toString();
		}
	}
}
