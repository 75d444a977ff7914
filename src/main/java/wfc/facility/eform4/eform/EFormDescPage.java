package wfc.facility.eform4.eform;

import java.io.Serializable;

/**
 * 页面描述。
 */
public class EFormDescPage implements Serializable {
    /** 页面名 */
    public String name = null;
    /** 消息名 */
    public String msgName = null;
}
