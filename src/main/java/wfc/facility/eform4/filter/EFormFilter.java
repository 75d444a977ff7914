package wfc.facility.eform4.filter;

import wfc.facility.eform4.data.EFormData;

/**
 * Eform数据处理过滤器
 */
public interface EFormFilter {

    /**
     * 数据过滤，完成将eFormData内部数据进行必要的改动操作
     * @param eFormData EFormData
     * @return EFormData
     */
    public EFormData filter(EFormData eFormData);

}
