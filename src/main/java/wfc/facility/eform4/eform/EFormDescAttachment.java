package wfc.facility.eform4.eform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 附件描述。
 */
public class EFormDescAttachment implements Serializable {
    /** 属性名 */
    public String name = null;
    /** 消息名 */
    public String msgName = null;
    /** 属性域类型 */
    public String type = null;
    /** 必须项 */
    public boolean required = false;
    /** 可写权限角色 */
    public List writeRoleList = new ArrayList();
    /** 可读权限角色 */
    public List readRoleList = new ArrayList();
}
