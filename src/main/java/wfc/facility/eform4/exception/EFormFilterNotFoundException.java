/*
 * Unchecked exception thrown when a filter class named in configuration cannot be loaded or built;
 * it offers empty, message and cause constructors.
 */
package wfc.facility.eform4.exception;

import wfc.service.log.Debug;

public class EFormFilterNotFoundException extends RuntimeException {
    public EFormFilterNotFoundException(){}
    public EFormFilterNotFoundException(String str){
        super(str);
    }
    public EFormFilterNotFoundException(Throwable t){
        super(Debug.show(t));
    }

}
