/*
 * Opens a file as a stream for the sample E-Form code, returning null instead of throwing when the
 * file cannot be opened.
 */
package wfc.facility.eform4.sample;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import wfc.service.log.Log;

public class SampleEFormUtil {
    /**
     * 获取给定文件的文件流。
     * 
     * 以文件流的形式获取一个实际文件，供SampleEForm使用。
     * 
     * @param filePath 文件路径
     * @return InputStream，文件不存在或无法打开时返回null。
     * 
     */
    public static InputStream getFileInputStream(String filePath) {

        // 初始化一个文件流
    	InputStream is = null;
        
        // 尝试获取文件流
        try {
            is = new FileInputStream(filePath);
        } catch(FileNotFoundException ex) {
            // The failure is only logged; callers must test for null and must close any stream
            // they receive.
            Log.warn(ex);
        }

        return is;
        
    }
}
