/*
 * Unchecked exception carrying an optional message; a Throwable given to the third constructor
 * goes through Debug.show first.
 */
package wfc.facility.eform4.exception;

import wfc.service.log.Debug;

public class EFormMissingConfigItemException extends RuntimeException {
    public EFormMissingConfigItemException(){}
    public EFormMissingConfigItemException(String str){
        super(str);
    }
    public EFormMissingConfigItemException(Throwable t){
        super(Debug.show(t));
    }
}
