/*
 * Unchecked exception with empty, message and cause constructors; the cause is passed through
 * Debug.show before it reaches RuntimeException.
 */
package wfc.facility.eform4.exception;

import wfc.service.log.Debug;

public class EFormHelperUnsetException  extends RuntimeException {
    public EFormHelperUnsetException(){}
    public EFormHelperUnsetException(String str){
        super(str);
    }
    public EFormHelperUnsetException(Throwable t){
        super(Debug.show(t));
    }
}
