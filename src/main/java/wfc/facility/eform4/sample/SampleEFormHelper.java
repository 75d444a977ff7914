/*
 * Keeps E-Form templates as directories under the configured E-Form path, one directory per
 * template ID and one integer-named subdirectory per version. registerEForm unzips the upload into
 * <base>/<id>/<ver>, writes the ID and version into eform_desc.xml, generating that file if it is
 * absent, and then writes eform_validate.xsd from the descriptor of the instance that getEForm
 * returns. Subclasses override getEForm to choose which EForm class registration and lookups hand
 * back. The listing methods read the directory tree, and unregisterEForm deletes a version
 * directory and then drops the template directory once no version is left. Each method that builds
 * a path from a caller's ID first passes it through isUnderEFormPath.
 */
package wfc.facility.eform4.sample;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wfc.facility.eform4.config.EFormConfig;
import wfc.facility.eform4.eform.DataType;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormUtil;
import wfc.service.log.Log;
import wfc.service.util.FileHelper;
import wfc.service.util.StreamHelper;
import wfc.service.util.ZipHelper;
import wfc.service.xml.XMLHelper;

/**
 * SampleEFormHelper类
 * 
 * 用于管理整个E-Form系统的帮助类。负责E-Form模版的注册、注销和查询。
 * 
 * 该类是SampleEForm的配套管理类，其他E-Form模版可以以本类为基准，按照
 * 各自需求去提供帮助方法以及构建本类的实例。
 * 
 */
public class SampleEFormHelper implements EFormHelper {
    
    /**
     * 注册一份E-Form模版到系统中。
     * 
     * E-Form模版以ZIP文件流的形式提交，解压到E-Form存放路径下以eFormID为目录名、
     * 以eFormVer为子目录名的目录中。
     * 
     * 若模版中没有eform_desc.xml，则自动生成；随后在描述文件中写入模版ID及版本号，
     * 并自动生成校验文件eform_validate.xsd。
     * 
     * @param eFormID 本次注册的E-Form模版ID
     * @param eFormVer 本次注册的E-Form模版版本号
     * @param eFormZipStream 压缩后的E-Form模版文件流。
     * @return 本次注册的E-Form模版，正常为一个EForm实例；解压失败、无法获取描述文件
     * 或无法创建校验文件时返回空（null）。
     */
    public EForm registerEForm(String eFormID, int eFormVer, InputStream eFormZipStream) {
        
        /* 根据E-Form系统配置文件中定义的E-Form模版存放路径，来构建本次E-Form
         * 模版的具体存放路径。
         */
    	
        String idPath = new StringBuffer().append(EFormConfig.getEFormPath()).append(File.separator).append(eFormID).toString();
        // Only the ID directory is checked, because the version is an int and can only add a
        // numeric path segment.
        if (!isUnderEFormPath(idPath)) return null;
        String path = new StringBuffer().append(idPath).append(File.separator).append(eFormVer).toString();
        
        // 解压。如果解压失败，则返回null表示本次注册不合法。
        if(!ZipHelper.unzip(eFormZipStream, path)) return null;
        
        /* 如果解压成功，则读取解压后的eform_desc.xml文件；若该文件不存在，
         * 则尝试自动生成描述文件，仍失败则注册失败。
         */
        String descPath = new StringBuffer().append(path).append(File.separator).append("eform_desc.xml").toString();
        
        // A missing descriptor is logged as a warning and gives null, so the unzipped template
        // gets a generated descriptor instead.
        InputStream is = SampleEFormUtil.getFileInputStream(descPath);
        if (is == null) {
        	is = EFormUtil.autoGenerateEFormDescXML(path);
        	if (is == null) {
        		return null;
        	}
        }
        
        /* 将本次注册的模版ID及版本号写入描述文件，然后根据模版ID及版本号
         * 创建E-Form实例。
         */
        
        Document doc = XMLHelper.getDoc(is);
        Element root = doc.getDocumentElement();
        
        // The document has already been parsed, so the input is closed before descPath is
        // overwritten at 102; a failure to close is only logged.
        try {
        	is.close();
        } catch (IOException ex) {
        	Log.warn(ex);
        }
        
    	String xpath = "/eform/header/eform_id";
    	Element eformIdElement = (Element)XMLHelper.selectSingleNode(doc, xpath);
    	XMLHelper.setOwnText(eformIdElement, eFormID);
    	
    	xpath = "/eform/header/eform_ver";
    	Element eformVerElement = (Element)XMLHelper.selectSingleNode(doc, xpath);
    	XMLHelper.setOwnText(eformVerElement, String.valueOf(eFormVer));
    	
    	// Writes the stamped descriptor back in UTF-8 before the instance is created at 104.
    	XMLHelper.genXML(doc, descPath, "UTF-8");
		
        // Goes through the overridable getEForm, so a subclass helper registers and returns its
        // own EForm type.
        EForm eForm = this.getEForm(eFormID, eFormVer);

        EFormDesc desc = eForm.getEFormDesc();
        
        /*
         * 生成验证文件
         */
        String validatePath = new StringBuffer().append(path).append(File.separator).append("eform_validate.xsd").toString();
        // If the XSD file cannot be opened, the method returns null, but the unzipped files and
        // the rewritten descriptor are left on disk.
        OutputStream os = null;
        try {
	        os = new FileOutputStream(validatePath);
	    } catch (FileNotFoundException ex) {
	    	Log.error(ex);
			return null;
	    }
	    is = EFormUtil.autoGenerateEFormValidateXSD(desc);
	    StreamHelper.toOutputStream(is, os);
	    
        try {
        	is.close();
			os.close();
        } catch (IOException ex) {
        	Log.warn(ex);
        }
        
        return eForm;
    }

    /**
     * 获取一个E-Form实例。
     * 
     * 此方法根据给定的E-Form模版ID和版本号，返回一个新的SampleEForm实例。
     * 
     * @param eFormID E-Form模版ID，用于区分不同的E-Form模版
     * @param eFormVer E-Form模版版本号，用于区分相同模版的不同版本。
     * @return 一个SampleEForm类实例
     */
    public EForm getEForm(String eFormID, int eFormVer) {
        
        /* 默认本类采用SampleEForm作为E-Form模版管理类，因此在该方法中并不
         * 做过多的操作，只要将eFormID和eFormVer提交给SampleEForm的构造方法，
         * 实例化一个SampleEForm便可。
         */
        SampleEForm sef = new SampleEForm(eFormID,
        								  eFormVer);
        
        // 返回实例化结束后的SampleEForm实例。
        return sef;
    }

    /**
     * 获取当前系统中所有的E-Form模版ID。
     * 
     * 本例中，识别一个E-Form模版的条件为其目录名称必须有eform.作为开头。
     * 
     * @return 由所有E-Form模版ID组成的排序后的字符串数组
     */
    public String[] getAllEFormID() {
        
        // 初始化一个列表，用来存放找到的E-Form模版ID。
        List tmpList = new ArrayList();
        
        // 取得E-Form存放路径下的所有文件及目录。
        File rootPath = new File(EFormConfig.getEFormPath());
        File[] eFormPath = rootPath.listFiles();
        
        /* 由于E-Form模版存放路径有可能放的不仅仅是E-Form模版目录，所以只收集
         * 以eform.开头的子目录名。存放路径不存在时listFiles()返回null，此时
         * 结果为空数组。
         */
        if (eFormPath != null) {
        for(int i = 0; i < eFormPath.length; i++) {
            
        	if(!eFormPath[i].isDirectory()) continue;
        	
            if(!eFormPath[i].getName().startsWith("eform.")) continue;
            
            tmpList.add(eFormPath[i].getName());
            
        }
        }
        
        // Copies the raw List into a String array so it can be sorted.
        String[] id = new String[tmpList.size()];
        for(int i = 0; i < id.length; i++) {
            id[i] = (String)tmpList.get(i);
        }
        
        // This is plain string order, so "eform.10" sorts before "eform.9".
        Arrays.sort(id);
        
        return id;
    }

    /**
     * 返回指定ID的E-Form模版的所有版本号。
     * 
     * 版本号取自该E-Form模版目录下名称为整数的子目录，只表示E-Form模版文件的存在，
     * 而不代表E-Form模版的完整性。
     * 
     * @param eFormID E-Form模版ID，用于区分不同的E-Form模版
     * @return 由该E-Form模版所有版本号组成的排序后的整型数组
     */
    public int[] getEFormAllVersion(String eFormID) {
        
        /* 由于我们规定，E-Form存放路径下的整数名称子目录代表E-Form的版本号，
         * 那么我们可以通过自动搜寻子目录进行获取。
         */
        File eFormPath = new File(new StringBuffer().append(EFormConfig.getEFormPath()).append(File.separator).append(eFormID).toString());
        
        int[] ver;
        
        // An ID that resolves outside the base, or a template directory that does not exist, gives
        // an empty array rather than null.
        if (isUnderEFormPath(eFormPath.getPath()) && eFormPath.exists()) {
	        
	        // 初始化一个临时列表用来存放找到的目录名称。
	        List tmpList = new ArrayList();
	
	        // 取出指定E-Form模版下的所有子目录
	        File[] verPath = eFormPath.listFiles();
	        
	        for(int i = 0; i < verPath.length; i++) {
	        
	            if(verPath[i].isDirectory()) 
	            {
	            	String tmp = verPath[i].getName();
	                // Non-integer directory names, and plain files of any name, are skipped; only
	                // names that DataType.isInteger accepts are parsed at 235.
	                if (DataType.isInteger(tmp))
	                	tmpList.add(tmp);
	            }
	        }
	        
	        ver = new int[tmpList.size()];
	        for(int i = 0; i < ver.length; i++) 
	        {
	            ver[i] = Integer.parseInt((String)tmpList.get(i));
	        }
        } else {
        	ver = new int[0];
        }

        // This is numeric order, so version directories named 1, 10 and 2 give [1, 2, 10], and
        // getEFormLatestVersion takes the last element.
        Arrays.sort(ver);
        
        return ver;
    }

    /**
     * 获取指定E-Form模版最近的版本。
     * 
     * 本方法对getEFormAllVersion()方法进行了封装。
     * 
     * @param eFormID E-Form模版ID，用于区分不同的E-Form模版
     * @return 给定E-Form模版的最近版本号，如果该E-Form模版不存在或其版本号不存在，
     * 则返回0。
     */
    public int getEFormLatestVersion(String eFormID) {
        
        // 实例化所有版本清单
        int[] ver = this.getEFormAllVersion(eFormID);
        
        // 版本清单数量为0表示清单为空，未检测到有效的E-Form模版版本。
        if(ver.length > 0) {
            
            /* 由于getEFormAllVersion()方法已经对结果进行排序，所以直接
             * 读取最后一个元素即可获取最大版本号。
             */
            return ver[ver.length - 1];
            
        }
        
        // 反之返回0，表示未能定位到该E-Form模版。
        return 0;
        
    }
    
    /**
     * Returns false only when the ID fails the path check; otherwise it returns true whether or
     * not anything was deleted, because the results of FileHelper.deleteFiles are not inspected.
     */
    public boolean unregisterEForm(String eFormID, int eFormVer) {
    	
    	String path = new StringBuffer().append(EFormConfig.getEFormPath()).append(File.separator).append(eFormID).toString();
    	
    	if (!isUnderEFormPath(path)) return false;
    	
    	FileHelper.deleteFiles(new StringBuffer().append(path).append(File.separator).append(eFormVer).toString());
    	
    	// Recounts after the deletion; if no integer-named subdirectory remains, the whole ID
    	// directory is removed, including any non-version files in it.
    	int[] version = this.getEFormAllVersion(eFormID);
    	
    	// 已没有任何版本时，删除整个模版目录
    	if (version.length == 0) {
    		FileHelper.deleteFiles(path);
    	}
    	
    	return true;
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." segments, and the target must
     * then lie strictly below the base. An empty ID or "." resolves to the base itself and is
     * rejected, and so is an ID like "../x".
     */
    private static boolean isUnderEFormPath(String path) {
    	try {
    		String base = new File(EFormConfig.getEFormPath() + File.separator).getCanonicalPath();
    		String target = new File(path).getCanonicalPath();
    		// The trailing separator stops a sibling such as "/data/eform2" from matching the base
    		// "/data/eform"; a root base already ends with one.
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return !target.equals(base) && target.startsWith(prefix);
    	} catch (IOException ex) {
    		Log.warn(ex);
    		// If canonicalization fails, the path is treated as outside the base, so callers
    		// refuse it.
    		return false;
    	}
    }

}
