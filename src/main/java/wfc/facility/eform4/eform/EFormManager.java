/*
 * Hands out the EFormHelper used by upper layers, preferring one set through setEFormHelper, then
 * a class named in configuration, then the sample helper.
 */
package wfc.facility.eform4.eform;

import wfc.facility.eform4.config.EFormConfig;
import wfc.facility.eform4.exception.EFormHelperUnsetException;
import wfc.facility.eform4.sample.SampleEFormHelper;

/**
 * <p>
 * EForm Manager。
 * <p>
 * 获得EFormHelper，并提供给上层使用。
 */
public class EFormManager {

    /** 手动设定的EFormHelper */
    private static EFormHelper eFormHelper = null;

    /**
     * <p>
     * 设定EFormHelper。
     * 
     * @param helper EFormHelper
     */
    public static void setEFormHelper(EFormHelper helper) {
        eFormHelper = helper;
    }

    /**
     * <p>
     * 获得EFormHelper。未设定时按配置创建实例，无配置时使用示例实现。
     * 
     * @return EFormHelper
     */
    public static EFormHelper getEFormHelper() {
        // Only a set helper is shared; otherwise each call builds a new instance, and setting null
        // returns to this configuration path.
        if (eFormHelper == null) {
            String instance = EFormConfig.getEFormHelperInstance();
            if (instance == null) {
                return new SampleEFormHelper();
            } else {
                try {
                    // The configured class needs an accessible no-argument constructor; any
                    // failure to load, instantiate or cast becomes EFormHelperUnsetException
                    // without the original cause.
                    return (EFormHelper) Class.forName(instance).newInstance();
                } catch (Exception ex) {
                    throw new EFormHelperUnsetException();
                }
            }
        } else {
            return eFormHelper;
        }
    }
}
