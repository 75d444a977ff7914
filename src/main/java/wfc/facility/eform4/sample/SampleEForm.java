/*
 * Stores forms and their filled-in data as plain files under a directory for each form and version
 * inside the configured eform path. The form descriptor eform_desc.xml and an optional
 * eform_validate.xsd sit in that directory. Each data record is saved as data/<id>.xml, with its
 * attachments beside it as data/<id>.<attachmentName>.dat, so every file of one record shares the
 * "<id>." prefix. Reads rebuild EFormData from the XML and copy group names from the descriptor,
 * and writes assign a random UUID when the record has no ID yet. Attachment writes and removals
 * end by saving the record XML again through setEFormData.
 */
package wfc.facility.eform4.sample;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import wfc.facility.eform4.config.EFormConfig;
import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataAttachment;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.DataType;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormDescItem;
import wfc.facility.eform4.eform.EFormUtil;
import wfc.facility.eform4.filter.EFormRoleFilter;
import wfc.service.log.Log;
import wfc.service.util.FileHelper;
import wfc.service.util.StreamHelper;

public class SampleEForm implements EForm {

    /**
     * The form identifier and version together pick the storage directory kept in eFormPath.
     */
    protected String eFormID;
    protected int eFormVer;
    protected String eFormPath;

    /**
     * The base directory is <configured eform path>/<id>/<version>; for example, ID "leave" and
     * version 2 give .../leave/2 with the platform separator. Every other path in this class is
     * built under it.
     */
    public SampleEForm(String eFormID, int eFormVer) {
        this.eFormID = eFormID;
        this.eFormVer = eFormVer;

        eFormPath = new StringBuffer().append(EFormConfig.getEFormPath())
            .append(File.separator).append(this.eFormID)
            .append(File.separator).append(this.eFormVer).toString();
    }

    // from EForm
    public EFormDesc getEFormDesc() {
        String path = new StringBuffer().append(this.eFormPath)
                .append(File.separator).append("eform_desc.xml").toString();

        // The stream is closed here once EFormDesc has read it; a failure to close is only logged,
        // so the descriptor is still returned.
        InputStream xml = SampleEFormUtil.getFileInputStream(path);
        EFormDesc desc = new EFormDesc(xml);
        try {
			xml.close();
		} catch (IOException ex) {
			Log.warn(ex);
		}
        return desc;
    }

    // from EForm
    public InputStream getEFormValidateXSD() {
        String path = new StringBuffer().append(this.eFormPath)
                .append(File.separator).append("eform_validate.xsd").toString();
        InputStream is = SampleEFormUtil.getFileInputStream(path);
        // When the helper returns null for a missing schema file, a schema is generated from the
        // descriptor instead, so the caller gets one of the two streams.
        if (is == null) {
            EFormDesc desc = this.getEFormDesc();
            return EFormUtil.autoGenerateEFormValidateXSD(desc);
        } else {
            return is;
        }
    }

    public EFormData getEFormData(String eFormDataID) {
        EFormDesc desc = this.getEFormDesc();
        // A null or empty ID stands for a new record: the descriptor's default data is returned
        // and no data file is read.
        if (eFormDataID == null || "".equals(eFormDataID)) {
            return desc.getDefaultEFormData();
        }

        String path = new StringBuffer().append(this.eFormPath).append(File.separator)
                .append("data").append(File.separator).append(eFormDataID)
                .append(".xml").toString();
        InputStream is = SampleEFormUtil.getFileInputStream(path);
        EFormData data = new EFormData(is);
        try {
			is.close();
		} catch (IOException ex) {
			Log.warn(ex);
		}

        // Each loaded item takes the group name of the descriptor item with the same name; a null
        // or empty group on the descriptor leaves the item's group as it was read from the file.
        for (int i = 0; i < data.itemList.size(); i++) {
            EFormDataItem item = (EFormDataItem) data.itemList.get(i);
            EFormDescItem di = (EFormDescItem) desc.itemMap.get(item.name);
            if (di.groupName != null && !"".equals(di.groupName)) {
                item.groupName = di.groupName;
            }
        }

        return data;
    }

    public InputStream getEFormDataAttachment(String eFormDataID, String attachmentName) {
        EFormData data = this.getEFormData(eFormDataID);

        // Example attachment path: record ID "abc" and attachment "photo" give data/abc.photo.dat
        // under the base directory.
        String path = new StringBuffer().append(this.eFormPath).append(File.separator)
                .append("data").append(File.separator).append(eFormDataID)
                .append(".").append(attachmentName).append(".dat").toString();

        return SampleEFormUtil.getFileInputStream(path);
    }

    public String setEFormData(EFormData eFormData) {
        // The ID is assigned on the passed object itself, so the caller sees the new UUID on its
        // object as well as in the return value.
        if (eFormData.eFormDataID == null || "".equals(eFormData.eFormDataID)) {
            eFormData.eFormDataID = UUID.randomUUID().toString();
        }

        String path = new StringBuffer().append(this.eFormPath).append(File.separator)
                .append("data").append(File.separator).append(eFormData.eFormDataID)
                .append(".xml").toString();

        OutputStream os = FileHelper.createFile(path);
        try {
			os.flush();
		} catch (IOException ex) {
			Log.warn(ex);
		}
        // The record is serialized to its standard XML and copied into the new file; both streams
        // are closed afterwards, and failures are only logged.
        InputStream is = eFormData.toStandardXMLStream();
        StreamHelper.toOutputStream(is, os);
        try {
			is.close();
			os.close();
		} catch (IOException ex) {
			Log.warn(ex);
		}

        return eFormData.eFormDataID;
    }

    // from EForm
    // @return: eFormDataID
    public String setEFormDataAttachment(EFormData data,
            String attachmentName, InputStream is, String filename, int size) {
        // The ID must exist before the attachment path is built, so that the .dat file and the
        // record XML saved at the end share the same prefix.
        if (data.eFormDataID == null || "".equals(data.eFormDataID)) {
            data.eFormDataID = UUID.randomUUID().toString();
        }

        EFormDataAttachment att = (EFormDataAttachment) data.attachmentMap
                .get(attachmentName);

        // Only an attachment whose op equals OP_WRITE has its file written and its filename and
        // size updated; otherwise the record is saved without changes to the attachment.
        if (att.op == EFormRoleFilter.OP_WRITE) {
            att.filename = filename;
            att.size = size;

            String path = new StringBuffer().append(this.eFormPath)
                    .append(File.separator).append("data")
                    .append(File.separator).append(data.eFormDataID)
                    .append(".").append(attachmentName).append(".dat")
                    .toString();

            OutputStream os = FileHelper.createFile(path);
            try {
				os.flush();
			} catch (IOException ex) {
				Log.warn(ex);
			}

            StreamHelper.toOutputStream(is, os);

            try {
				is.close();
				os.close();
			} catch (IOException ex) {
				Log.warn(ex);
			}
        }

        // Saving the record stores the new filename and size in its XML, and the returned ID is
        // the one setEFormData used.
        return this.setEFormData(data);
    }

    public String removeEFormDataAttachment(EFormData data, String attachmentName) {
        EFormDataAttachment att = (EFormDataAttachment) data.attachmentMap.get(attachmentName);
        // Removal follows the same OP_WRITE rule as saving: filename is set to null, size to 0 and
        // the .dat file is deleted, then the record XML is rewritten.
        if(att.op == EFormRoleFilter.OP_WRITE){
            att.filename = null;
            att.size = 0;

            String path = new StringBuffer().append(this.eFormPath).append(File.separator)
                .append("data").append(File.separator).append(data.eFormDataID)
                .append(".").append(attachmentName).append(".dat").toString();

            FileHelper.deleteFiles(path);
        }

        return this.setEFormData(data);
    }

    // from EForm
    public String removeEFormData(String eFormDataID) {
        String path = new StringBuffer().append(this.eFormPath)
                .append(File.separator).append("data").toString();
        File rootPath = new File(path);
        // mkdirs makes sure the data directory exists, so listFiles returns an array rather than
        // null for a form that has no data yet.
        rootPath.mkdirs();
        File[] files = rootPath.listFiles();

        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            // The dot in the prefix matches both data/<id>.xml and each data/<id>.<name>.dat. An
            // ID that only starts with the same characters is not matched; for example, "abc1.xml"
            // is kept when removing "abc".
            if (filename.startsWith(eFormDataID + ".")) {
                FileHelper.deleteFiles(files[i]);
            }
        }

        return eFormDataID;
    }

    public List queryEFormData(String condition) {
        String path = new StringBuffer().append(this.eFormPath).append(File.separator)
                .append("data").toString();
        File rootPath = new File(path);
        rootPath.mkdirs();
        File[] files = rootPath.listFiles();

        List dataIDList = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            // Names with two or more dots are attachment files and are skipped, so each record is
            // counted once, through its <id>.xml file.
            if (filename.indexOf(".") != filename.lastIndexOf(".")) {
                continue;
            }
            filename = filename.substring(0, filename.indexOf('.'));
            // The part before the first dot is kept only when it passes the pattern check against
            // lowercase hex digits and the hyphen, which are the characters of the UUIDs that
            // setEFormData generates.
            if (DataType.isDefinitePatternString(filename, "0123456789abcdef-")) {
                dataIDList.add(filename);
            }
        }

        return dataIDList;
    }

}
