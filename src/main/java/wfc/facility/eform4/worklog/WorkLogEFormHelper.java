/*
 * Changes only the EForm class that the inherited helper produces: getEForm returns a
 * WorkLogEForm. Because registerEForm and every other lookup in SampleEFormHelper obtain instances
 * through getEForm, registration builds its validation schema from a WorkLogEForm, and its data
 * goes to the work-log tables.
 */
package wfc.facility.eform4.worklog;

import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.sample.SampleEFormHelper;

public class WorkLogEFormHelper  extends SampleEFormHelper {
    /**
     * 获取一个E-Form实例。
     * 
     * 此方法根据给定的E-Form模版ID和版本号，返回一个新的WorkLogEForm实例。
     * 
     * @param eFormID E-Form模版ID，用于区分不同的E-Form模版
     * @param eFormVer E-Form模版版本号，用于区分相同模版的不同版本。
     * @return 一个WorkLogEForm类实例
     */
    public EForm getEForm(String eFormID, int eFormVer) {
        /* 本类采用WorkLogEForm作为E-Form模版管理类，因此在该方法中并不
         * 做过多的操作，只要将eFormID和eFormVer提交给WorkLogEForm的构造方法，
         * 实例化一个WorkLogEForm便可。
		 */
        WorkLogEForm wlef = new WorkLogEForm(eFormID,
        								  eFormVer);
        
        // 返回实例化结束后的WorkLogEForm实例。
        return wlef;
    }
}
