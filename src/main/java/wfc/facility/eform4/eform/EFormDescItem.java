package wfc.facility.eform4.eform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 属性描述。
 */
public class EFormDescItem implements Serializable {
    /** 属性名 */
    public String name = null;
    /** 消息名 */
    public String msgName = null;
    /** 组名 */
    public String groupName = null;
    /** 属性域类型 */
    public String type = null;
    /** 必须项 */
    public boolean required = false;
    /** 最大数量 */
    public String maxoccurs = null;
    /** 初始数量 */
    public int initcount = 1;
    /** 默认值 */
    public String defaultValue = null;
    /** 最大长度 */
    public String maxlength = null;
    /** 枚举值列表 */
    public List enumValueList = new ArrayList();
    /** 可写权限角色 */
    public List writeRoleList = new ArrayList();
    /** 可读权限角色 */
    public List readRoleList = new ArrayList();
}
