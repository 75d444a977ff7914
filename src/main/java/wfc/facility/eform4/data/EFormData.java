/*
 * Holds one eForm data record (header fields, a list of named items and a map of named
 * attachments) and converts it to and from an eform_data XML document. The stream constructor
 * reads the header, item and attachment nodes by XPath. toXMLStreamBase rebuilds the same layout,
 * either the full form with op and groupname attributes (toXMLStream, toXMLString) or the standard
 * form without them (toStandardXMLStream). validate fetches the form definition through
 * EFormManager's helper and checks the standard XML against that form's XSD. Items keep document
 * order and may repeat a name, while attachments are keyed by element name.
 */
package wfc.facility.eform4.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wfc.facility.eform4.eform.DataType;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;
import wfc.service.log.Log;
import wfc.service.util.OrderedHashMap;
import wfc.service.xml.SchemaValidator;
import wfc.service.xml.XMLHelper;

/** eForm 数据转换类  */
public class EFormData implements Serializable {
	/**
	 * Selects the full output with op and groupname attributes; STANDARD_DATA_XML omits them and
	 * is the form that validate checks.
	 */
	private static final int TEMP_DATA_XML			= 1;
	private static final int STANDARD_DATA_XML		= 2;
	
	public String eFormID				= null;
	public String eFormName				= null;
	public int eFormVer					= 0;
	public String eFormDataID			= null;
	/**
	 * Holds EFormDataItem objects in document order; several may share a name when a field has
	 * multiple values.
	 */
	public List itemList				= new ArrayList();
	/**
	 * Holds EFormDataAttachment objects keyed by element name; the download servlets look
	 * attachments up by this key.
	 */
	public OrderedHashMap attachmentMap	= new OrderedHashMap();
	public HashMap otherParamMap		= new HashMap();
	
	
	/** 从 XML 读取 */
	public EFormData(InputStream is) {
		Document doc = XMLHelper.getDoc(is);
		String xpath = null;
		
		// header
		xpath = "/eform_data/header/eform_id";
		eFormID = XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath));
		xpath = "/eform_data/header/eform_name";
		eFormName = XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath));
		xpath = "/eform_data/header/eform_ver";
		// eform_ver must contain an integer, otherwise parseInt throws NumberFormatException and
		// construction fails.
		eFormVer = Integer.parseInt(XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath)));
		xpath = "/eform_data/header/eform_data_id";
		eFormDataID = XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath));
		
		// item
		xpath = "/eform_data/item/*";
		NodeList nl = XMLHelper.selectNodeList(doc, xpath);
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			String value = XMLHelper.getOwnText(element);
			EFormDataItem item;
			// Missing or empty text leaves value null, so empty and xsi:nil items read back the
			// same way; op stays 0 and groupName stays null.
			if (value == null || "".equals(value)) {
				item = new EFormDataItem(element.getNodeName());
			} else {
				item = new EFormDataItem(element.getNodeName(), value);
			}
			itemList.add(item);
		}

		// attachment
		xpath = "/eform_data/attachment/*";
		nl = XMLHelper.selectNodeList(doc, xpath);
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			EFormDataAttachment attachment;
			String filename = element.getAttribute("filename");
			// DOM getAttribute returns an empty string for an absent attribute, so size is read
			// only when a file name is present.
			if (filename == null || "".equals(filename)) {
				attachment = new EFormDataAttachment(element.getNodeName(), element.getAttribute("code"));
			} else {
				String size = element.getAttribute("size");
				// A size that is not an integer is stored as 0 instead of failing the parse.
				if (!DataType.isInteger(size)) {
					size = "0";
				}
				attachment = new EFormDataAttachment(element.getNodeName(), element.getAttribute("code"), filename, Integer.parseInt(size));
			}
			// op is not read from the XML, so every loaded attachment starts with op 0.
			attachmentMap.put(element.getNodeName(), attachment);
		}
	}
	
	
	/** 空实例 */
	public EFormData() {
	}
	
	
	/** 获取 eFormItem (可能是多值) */
	public EFormDataItem[] getEFormDataItem(String dataName) {
		// Linear scan of itemList that returns an empty array, never null, when nothing matches; a
		// null dataName throws NullPointerException.
		List list = new ArrayList();
		for (int i = 0; i < itemList.size(); i++) {
			EFormDataItem item = (EFormDataItem) itemList.get(i);
			if (dataName.equals(item.name)) {
				list.add(item);
			}
		}
		EFormDataItem[] item = new EFormDataItem[list.size()];
		for (int i = 0; i < item.length; i++) {
			item[i] = (EFormDataItem) list.get(i);
		}
		return item;
	}
	
	
	/** 返回 InputStream (不进行 Validate) */
	private InputStream toXMLStreamBase(int kind) {
		Document doc = XMLHelper.newDoc();
		
		// eform_data
		Element eformDataElement = doc.createElement("eform_data");
		// Declares the xsi prefix so the xsi:nil attributes written below resolve.
		eformDataElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		doc.appendChild(eformDataElement);
		
		// header
			Element headerElement = doc.createElement("header");
			eformDataElement.appendChild(headerElement);
					
			Element eformIdElement = doc.createElement("eform_id");
			XMLHelper.setOwnText(eformIdElement, eFormID);
			headerElement.appendChild(eformIdElement);
					
			Element eformNameElement = doc.createElement("eform_name");
			XMLHelper.setOwnText(eformNameElement, eFormName);
			headerElement.appendChild(eformNameElement);
					
			Element eformVerElement = doc.createElement("eform_ver");
			XMLHelper.setOwnText(eformVerElement, String.valueOf(eFormVer));
			headerElement.appendChild(eformVerElement);
					
			Element eformDataIdElement = doc.createElement("eform_data_id");
			XMLHelper.setOwnText(eformDataIdElement, eFormDataID);
			headerElement.appendChild(eformDataIdElement);
		
		// item	
			Element itemElement = doc.createElement("item");
			eformDataElement.appendChild(itemElement);
				
			for (int i = 0; i < itemList.size(); i++) {
				EFormDataItem item = (EFormDataItem) itemList.get(i);
				
				// Item names become element names, so a name that is not a valid XML name makes
				// createElement throw a DOMException.
				Element element = doc.createElement(item.name);
				if (kind == TEMP_DATA_XML) {
					element.setAttribute("op", String.valueOf(item.op));
					if (item.groupName != null && !"".equals(item.groupName)) {
						element.setAttribute("groupname", item.groupName);
					}
				}
				// Empty values are written as xsi:nil="true" with no text, and the constructor
				// reads these back as null.
				if (item.value == null || "".equals(item.value)) {
					element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil",  "true");
				} else {
					XMLHelper.setOwnCDATASection(element, item.value);
				}
				itemElement.appendChild(element);
			}
			
		// attachment
			Element attachmentElement = doc.createElement("attachment");
			eformDataElement.appendChild(attachmentElement);
		
			for (int i = 0; i < attachmentMap.size(); i++) {
				EFormDataAttachment attachment = (EFormDataAttachment) attachmentMap.getValue(i);
				
				Element element = doc.createElement(attachment.name);
				if (attachment.code != null && !"".equals(attachment.code)) {
					element.setAttribute("code", attachment.code);
				}
				// size is written only alongside a file name, which matches the constructor
				// reading size only when filename is set.
				if (attachment.filename != null && !"".equals(attachment.filename)) {
					element.setAttribute("filename", attachment.filename);
					element.setAttribute("size", String.valueOf(attachment.size));
				}
				if (kind == TEMP_DATA_XML) {
					element.setAttribute("op", String.valueOf(attachment.op));
				}
				attachmentElement.appendChild(element);
			}
		
		// Serialised as UTF-8 bytes held in memory; the caller receives the stream and must close
		// it.
		return new ByteArrayInputStream(XMLHelper.genXML(doc, "UTF-8"));
	}
	
	
	/** 返回完整 XML 数据 */
	public InputStream toXMLStream() {
		return toXMLStreamBase(TEMP_DATA_XML);
	}
	
	
	/** 返回完整 XML 数据 */
	public String toXMLString() {
		// Round-trips through a parsed Document so that XMLHelper.show can render the root
		// element.
		InputStream is = toXMLStream();
		Document doc = XMLHelper.getDoc(is);
		try {
			is.close();
		} catch (IOException ex) {
			Log.warn(ex);
		}
		
		Element rootElement = doc.getDocumentElement();
		return XMLHelper.show(rootElement);	
	}		
	
	
	/** 返回标准 XML 数据 */
	public InputStream toStandardXMLStream() {
		return toXMLStreamBase(STANDARD_DATA_XML);
	}
	
	
	/**
	 * 根据验证XSD验证XML数据
	 * @return true 验证通过
	 */
	public boolean validate() {
		EFormHelper helper = EFormManager.getEFormHelper();
		EForm eForm = helper.getEForm(eFormID, eFormVer);
		eForm.getEFormDesc();
		
		InputStream is;
		// A form with no validation XSD accepts any data.
		if ((is = eForm.getEFormValidateXSD()) == null) {
			return true;
		}
		
		// Validates the standard form, so op and groupname attributes are never passed to the
		// schema.
		InputStream xml = toStandardXMLStream();
		boolean result = SchemaValidator.validate(xml, is);
		try {
			xml.close();
			is.close();
		} catch (IOException ex) {
			Log.warn(ex);
		}
		return result;
	}
	
	
	/** 转换成可读字符串 */
	public String toString() {
		StringBuffer sb = new StringBuffer("\n");
		sb.append("***** EFormData *****\n");
		sb.append(new StringBuffer("eFormID         : ").append(this.eFormID).append("\n").toString());
		sb.append(new StringBuffer("eFormName       : ").append(this.eFormName).append("\n").toString());
		sb.append(new StringBuffer("eFormVer        : ").append(this.eFormVer).append("\n").toString());
		sb.append(new StringBuffer("eFormDataID     : ").append(this.eFormDataID).append("\n").toString());
		
		sb.append("eFormItem       :\n");
		for (int i = 0; i < this.itemList.size(); i++) {
			EFormDataItem item = (EFormDataItem) itemList.get(i); 
			sb.append(new StringBuffer("\t").append(item.toString()).append("\n").toString());
		}
		
		sb.append("eFormAttachment :\n");
		for (int i = 0; i < this.attachmentMap.size(); i++) {
			EFormDataAttachment attachment = (EFormDataAttachment) attachmentMap.getValue(i); 
			sb.append(new StringBuffer("\t").append(attachment.toString()).append("\n").toString());
		}
		
		return new String(sb);
	}
}
