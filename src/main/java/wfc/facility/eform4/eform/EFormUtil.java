/*
 * Builds two XML artifacts for an electronic form: a description document inferred from the form
 * controls of an HTML page found in a folder, and an XML Schema that validates submitted form data
 * against an EFormDesc. The description path scans the folder, parses the page twice with
 * htmlparser (once for titles and form controls, once for images), and writes elements under item
 * or attachment, keyed by control name. The schema path turns each described item and attachment
 * into a top-level xs:element, collects references in ordered maps, then assembles header, item,
 * attachment and eform_data sequences. Both return the serialized UTF-8 bytes as a stream.
 */
package wfc.facility.eform4.eform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.SelectTag;
import org.htmlparser.tags.TextareaTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wfc.service.log.Log;
import wfc.service.util.OrderedHashMap;
import wfc.service.xml.XMLHelper;

/**
 * Holds no instance state; every method is static and builds its own DOM Document, so calls do not
 * share data.
 */
public class EFormUtil {

    /**
     * The W3C XML Schema namespace; every schema element is created in it with the xs prefix, and
     * the root also declares xmlns:xs explicitly.
     */
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * 自动生成eform描述文件，生成的描述文件input标签，对应的类型为string，因此还需手工对描述文件进行修改；
     * 不生成description标签内容
     * filename标签内容为目录下找到的html文件的文件名（有多个时取最后一个）
     */
	public static InputStream autoGenerateEFormDescXML(String path) {

		// File.listFiles gives no guaranteed order, so which matching file ends up as the last one
		// can differ between platforms when the folder holds several pages.
		File htmlFile = null;
        // listFiles returns null when the path is not a directory or cannot be read; the loop
        // condition then skips the scan and the method returns null.
        File[] files = new File(path).listFiles();

        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
            	String filename = files[i].getName().toLowerCase();
                // The extension test runs on the lower-cased name, so page.HTML and page.Htm both
                // match.
                if (filename.endsWith(".html") || filename.endsWith(".htm")) {
                	htmlFile = files[i];
                }
            }
        }

        // With no HTML file (or no such folder) the result is null rather than an empty document.
        // A ParserException below also yields null, after it is logged.
        if (htmlFile == null) {
        	return null;
        }

        // Builds the fixed skeleton first: eform_id and eform_ver stay empty, eform_name is filled
        // later from the page title, and filename holds only the file's name without its folder.
        Document doc = XMLHelper.newDoc();
        Element eformElement = doc.createElement("eform");
        doc.appendChild(eformElement);

        Element headerElement = doc.createElement("header");
        eformElement.appendChild(headerElement);

        Element eformIdElement = doc.createElement("eform_id");
        headerElement.appendChild(eformIdElement);

        Element eformNameElement = doc.createElement("eform_name");
        headerElement.appendChild(eformNameElement);

        Element eformVerElement = doc.createElement("eform_ver");
        headerElement.appendChild(eformVerElement);

        Element filenameElement = doc.createElement("filename");
        XMLHelper.setOwnText(filenameElement, htmlFile.getName());
        headerElement.appendChild(filenameElement);

        Element itemElement = doc.createElement("item");
        eformElement.appendChild(itemElement);

        Element attachmentElement = doc.createElement("attachment");
        eformElement.appendChild(attachmentElement);

        // One set is shared by inputs, selects, textareas and images, so the first control to use
        // a name decides where its element lives and which attributes it gets; later controls with
        // that name only add enums or raise maxoccurs, and an image whose id is already taken by a
        // field is left out of attachment.
        HashSet nameSet = new HashSet();

		try {
			Parser parser = new Parser(htmlFile.getAbsolutePath());

	        NodeFilter titleFilter = new NodeClassFilter(TitleTag.class);
	        NodeFilter inputFilter = new NodeClassFilter(InputTag.class);
			NodeFilter selectFilter = new NodeClassFilter(SelectTag.class);
			NodeFilter optionFilter = new NodeClassFilter(OptionTag.class);
			NodeFilter textareaFilter = new NodeClassFilter(TextareaTag.class);

			NodeFilter filter = new OrFilter(titleFilter, inputFilter);
			filter = new OrFilter(filter, selectFilter);
			filter = new OrFilter(filter, optionFilter);
			filter = new OrFilter(filter, textareaFilter);

	        // A single pass collects the nodes that match any of the OR-ed tag classes, and the
	        // branches below dispatch on the concrete tag type.
	        NodeList list = parser.extractAllNodesThatMatch(filter);
	        NodeIterator ni = list.elements();
	        while (ni.hasMoreNodes()) {
	        	Node node = ni.nextNode();
	            if (node instanceof TitleTag) {
	        		TitleTag tag = (TitleTag)node;
	            	// If the page has more than one title tag, each overwrites the previous text,
	            	// so the last title wins.
	            	XMLHelper.setOwnText(eformNameElement, tag.getTitle());
	            } else if (node instanceof InputTag) {
	            	InputTag tag = (InputTag)node;
	            	String name = tag.getAttribute("name");

	    			//input标签type属性
	            	String type = tag.getAttribute("type");

	            	//忽略button/submit/reset/image/hidden类型
	            	if ("button".equalsIgnoreCase(type) || "submit".equalsIgnoreCase(type) || "reset".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type) || "hidden".equalsIgnoreCase(type)) {
	            		continue;
	            	}

	            	// Inputs without a name attribute, or whose name DOM rejects as an element
	            	// name, are dropped entirely.
	            	if (name != null && isXMLName(doc, name)) {
	            		//node未添加至doc
		            	if (!nameSet.contains(name)) {
		            		nameSet.add(name);
		            		Element objElement = doc.createElement(name);
		            		itemElement.appendChild(objElement);

		            		objElement.setAttribute("msgname", name);

			    			objElement.setAttribute("type", "string");

			    			//maxlength属性
		            		String maxLength = tag.getAttribute("maxlength");
		            		// maxlength is copied only when DataType.isInteger accepts it, and
		            		// only from the first control that introduced the name.
		            		if (DataType.isInteger(maxLength)) {
		            			objElement.setAttribute("maxlength", maxLength);
		            		}
		            	}

		            	//同名重复
		        		Element objElement = XMLHelper.getChildElementByTagName(itemElement, name);

			            //如果为radio/checkbox，设置objElement子节点enum；否则更新objElement节点maxoccurs
		        		if ("radio".equalsIgnoreCase(type) || "checkbox".equalsIgnoreCase(type)) {
	            			Element enumElement = doc.createElement("enum");
	            			XMLHelper.setOwnText(enumElement, tag.getAttribute("value"));
	            			objElement.appendChild(enumElement);
		        		} else {
			        		// DOM getAttribute returns an empty string for a missing attribute, so
			        		// the first occurrence sets maxoccurs to 1 and each later one adds
			        		// one: three text inputs named phone end with maxoccurs 3.
			        		String maxOccurs = objElement.getAttribute("maxoccurs");
			            	if (DataType.isInteger(maxOccurs)) {
			            		objElement.setAttribute("maxoccurs", String.valueOf(Integer.parseInt(maxOccurs) + 1));
			            	} else {
			            		objElement.setAttribute("maxoccurs", "1");
			            	}
		        		}
	            	}
	            } else if (node instanceof SelectTag) {
	            	SelectTag tag = (SelectTag)node;
	            	String name = tag.getAttribute("name");

	            	if (name != null && isXMLName(doc, name)) {
	            		//node未添加至doc
	            		if (!nameSet.contains(name)) {
	            			nameSet.add(name);
	            			Element objElement = doc.createElement(name);
	            			itemElement.appendChild(objElement);

	            			objElement.setAttribute("msgname", name);

		        			objElement.setAttribute("type", "string");

		                    //maxlength属性
		            		String maxLength = tag.getAttribute("maxlength");
		            		if (DataType.isInteger(maxLength)) {
		            			objElement.setAttribute("maxlength", maxLength);
		            		}

	            			//设置enum子节点
	            			OptionTag[] oTag = tag.getOptionTags();
	            			for (int i = 0; i < oTag.length; i++) {
	            				Element enumElement = doc.createElement("enum");
	            				XMLHelper.setOwnText(enumElement, oTag[i].getValue());
	            				objElement.appendChild(enumElement);
		            		}
	            		}

	            		//同名重复
	            		if (name != null) {
		            		Element objElement = XMLHelper.getChildElementByTagName(itemElement, name);

		            		//更新objElement节点maxoccurs
		            		String maxOccurs = objElement.getAttribute("maxoccurs");
			            	if (DataType.isInteger(maxOccurs)) {
			            		objElement.setAttribute("maxoccurs", String.valueOf(Integer.parseInt(maxOccurs) + 1));
			            	} else {
			            		objElement.setAttribute("maxoccurs", "1");
			            	}
	            		}
	            	}
	            } else if (node instanceof TextareaTag) {
	            	TextareaTag tag = (TextareaTag)node;
	            	String name = tag.getAttribute("name");

	            	// Textareas follow the input pattern without the type filter: one element per
	            	// name, maxlength from the first one, and maxoccurs counting every textarea
	            	// with that name.
	            	if (name != null && isXMLName(doc, name)) {
	            		//node未添加至doc
		            	if (!nameSet.contains(name)) {
		            		nameSet.add(name);
		            		Element objElement = doc.createElement(name);
		            		itemElement.appendChild(objElement);

		            		objElement.setAttribute("msgname", name);

			    			objElement.setAttribute("type", "string");

			    			//maxlength属性
		            		String maxLength = tag.getAttribute("maxlength");
		            		if (DataType.isInteger(maxLength)) {
		            			objElement.setAttribute("maxlength", maxLength);
		            		}
		            	}

		            	//同名重复
		            	if (name != null) {
			        		Element objElement = XMLHelper.getChildElementByTagName(itemElement, name);

			        		//更新objElement节点maxoccurs
			        		String maxOccurs = objElement.getAttribute("maxoccurs");
			            	if (DataType.isInteger(maxOccurs)) {
			            		objElement.setAttribute("maxoccurs", String.valueOf(Integer.parseInt(maxOccurs) + 1));
			            	} else {
			            		objElement.setAttribute("maxoccurs", "1");
			            	}
	            		}
	            	}
	            }
	        }

            // A second parse of the same file collects image tags for the attachment section.
            Parser parser2 = new Parser(htmlFile.getAbsolutePath());

			NodeFilter filter2 = new NodeClassFilter(ImageTag.class);

	        NodeList list2 = parser2.extractAllNodesThatMatch(filter2);
	        ni = list2.elements();

	        while (ni.hasMoreNodes()) {
	        	Node node = ni.nextNode();
	        	if (node instanceof ImageTag) {
	        		ImageTag tag = (ImageTag)node;
	            	// Images are keyed by their id attribute, not name, and are typed picture;
	            	// they carry neither maxoccurs nor maxlength.
	            	String name = tag.getAttribute("id");

	            	if (name != null && isXMLName(doc, name)) {
		            	if (!nameSet.contains(name)) {
		            		nameSet.add(name);
		            		Element objElement = doc.createElement(name);
		            		attachmentElement.appendChild(objElement);

		            		objElement.setAttribute("msgname", name);

		        			objElement.setAttribute("type", "picture");
		            	}
	            	}
	        	}
	        }

			// Serializes the finished document as UTF-8 bytes and hands them back as an in-memory
			// stream.
			return new ByteArrayInputStream(XMLHelper.genXML(doc, "UTF-8"));
		} catch (ParserException ex) {
			Log.error(ex);
			return null;
		}
	}

	/** 名称可作XML元素名时返回true；否则（如含方括号、空格或以数字开头）该控件不进入描述文件 */
	private static boolean isXMLName(Document doc, String name) {
		// Uses the DOM's own name check, so the rule matches exactly what the later createElement
		// calls accept; the probe element is never attached, and each rejected name is logged as a
		// warning.
		try {
			doc.createElement(name);
			return true;
		} catch (DOMException ex) {
			Log.warn(ex);
			return false;
		}
	}

    /**
     * 根据eform描述文件，生成eform数据验证文件
     */
    public static InputStream autoGenerateEFormValidateXSD(EFormDesc desc) {

    	// Builds the schema in a fixed order: header elements, one element per item and per
    	// attachment, the xs:group definitions, and finally the header, item, attachment and
    	// eform_data sequences that reference them.
    	OrderedHashMap groupMap = new OrderedHashMap(); //有序的，key为group名称，value为与之相关的所有节点名称的列表
    	OrderedHashMap itemRefMap = new OrderedHashMap(); //有序的，key为ref名称，value为RefElement对象，item节点下使用
    	OrderedHashMap attachmentRefMap = new OrderedHashMap(); //有序的，key为ref名称，value为RefElement对象，attachment节点下使用

    	Document doc = XMLHelper.newDoc();

    	// The root is created namespace-aware with the xs prefix, and elementFormDefault qualified
    	// makes locally declared elements belong to the target namespace.
    	Element xsdElement = doc.createElementNS(XSD_NS, "xs:schema");
    	xsdElement.setAttribute("xmlns:xs", XSD_NS);
    	xsdElement.setAttribute("elementFormDefault", "qualified");

    	doc.appendChild(xsdElement);

    	// Passing the form's own id as the single enumeration value means only data carrying
    	// exactly this id validates; name and version below are pinned the same way, the version
    	// via String.valueOf.
    	Element eFormIdElement = genXSDSimpleTypeElement(doc,
    			"eform_id",
    			"string",
    			true,
    			null,
    			Arrays.asList(new String[] {
    					desc.eFormID
    			}));
    	xsdElement.appendChild(eFormIdElement);

    	Element eFormNameElement = genXSDSimpleTypeElement(doc,
    			"eform_name",
    			"string",
    			true,
    			null,
    			Arrays.asList(new String[] {
    					desc.eFormName
    			}));
    	xsdElement.appendChild(eFormNameElement);

    	Element eFormVerElement = genXSDSimpleTypeElement(doc,
    			"eform_ver",
    			"string",
    			true,
    			null,
    			Arrays.asList(new String[] {
    					String.valueOf(desc.eFormVer)
    			}));
    	xsdElement.appendChild(eFormVerElement);

    	// eform_data_id has no enumeration or length limit and, being required, is not nillable,
    	// so any string value passes.
    	Element eFormDataIdElement = genXSDSimpleTypeElement(doc,
    			"eform_data_id",
    			"string",
    			true,
    			null,
    			null);
    	xsdElement.appendChild(eFormDataIdElement);

    	//生成描述文件item标签子标签
    	for (int i = 0; i < desc.itemMap.size(); i++) {
    		EFormDescItem efdi = (EFormDescItem)desc.itemMap.getValue(i);

    		// Only the maxLength key is ever filled, and only when the item declares a non-empty
    		// maxlength; otherwise the restriction carries no length facet.
    		HashMap restrictionMap = new HashMap(); //只使用maxLength一个key
			if (efdi.maxlength != null && !"".equals(efdi.maxlength)) {
				restrictionMap.put("maxLength", efdi.maxlength);
			}

    		// Every item becomes a top-level xs:element whether grouped or not, so both group
    		// sequences and the item sequence can point to it by ref.
    		Element itemElement = genXSDSimpleTypeElement(doc,
    				efdi.name,
    				efdi.type,
    				efdi.required,
    				restrictionMap,
    				efdi.enumValueList);
    		xsdElement.appendChild(itemElement);

    		//如果EFormDescItem对象的groupName属性不为空或null，则该节点为给定的groupName属性名的group节点
    		//如果EFormDescItem对象的groupName属性为空或null，则该节点为element节点
    		if (efdi.groupName != null && !"".equals(efdi.groupName)) {
    			ArrayList efdiGroupList = null;
    			if (!groupMap.containsKey(efdi.groupName)) {
    				efdiGroupList = new ArrayList();
    				groupMap.put(efdi.groupName, efdiGroupList);
    			} else {
    				efdiGroupList = (ArrayList)groupMap.get(efdi.groupName);
    			}
    			efdiGroupList.add(efdi.name);

    			// Only the first member of a group adds its ref, so the group takes the position
    			// of that first member in the item sequence. Example: items a in group g, b
    			// ungrouped, c in group g give group g with members a and c, and the item sequence
    			// group ref g then element ref b.
    			if (!itemRefMap.containsKey(new StringBuffer("group_").append(efdi.groupName).toString())) {
		    		// Group refs get maxOccurs unbounded, letting the whole group repeat any
		    		// number of times.
		    		RefElement re = new RefElement(efdi.groupName,
		    				"group",
		    				null,
		    				"unbounded");
		    		itemRefMap.put(new StringBuffer("group_").append(efdi.groupName).toString(), re);
    			}
			} else {
	    		// An ungrouped item takes maxOccurs from the description; a null or empty value is
	    		// omitted later, leaving the schema default of one occurrence.
	    		RefElement re = new RefElement(efdi.name,
	    				"element",
	    				null,
	    				efdi.maxoccurs);
	    		// Keys are prefixed with element_ or group_ so a group and an item sharing a name
	    		// keep separate entries.
	    		itemRefMap.put(new StringBuffer("element_").append(efdi.name).toString(), re);
			}
    	}

    	//生成描述文件attachment标签子标签
    	for (int i = 0; i < desc.attachmentMap.size(); i++) {
    		EFormDescAttachment efda = (EFormDescAttachment)desc.attachmentMap.getValue(i);

    		// Attachments get a complex type with attributes only, so attachment data is described
    		// by file name, size and code rather than text content.
    		Element attachmentElement = genXSDComplexTypeElement(doc,
    				efda.name,
    				efda.required);
    		xsdElement.appendChild(attachmentElement);

    		// Attachment refs carry no occurrence bounds, so each described attachment appears
    		// once in the attachment sequence under the schema defaults.
    		RefElement re = new RefElement(efda.name,
    				"element",
    				null,
    				null);
    		attachmentRefMap.put(new StringBuffer("element_").append(efda.name).toString(), re);
    	}

    	//生成groupElement
    	for (int i = 0; i < groupMap.size(); i++) {

    		// Each group definition lists its members as element refs in the order they were
    		// collected from the description.
    		Element groupElement = doc.createElementNS(XSD_NS, "xs:group");
    		groupElement.setAttribute("name", (String)groupMap.getKey(i));
    		xsdElement.appendChild(groupElement);

    		Element sequenceElement = doc.createElementNS(XSD_NS, "xs:sequence");
    		groupElement.appendChild(sequenceElement);

    		ArrayList efdiGroupList = (ArrayList)groupMap.getValue(i);
    		for (int j = 0; j < efdiGroupList.size(); j++) {
    			Element childElement = doc.createElementNS(XSD_NS, "xs:element");
    			childElement.setAttribute("ref", (String)efdiGroupList.get(j));
    			sequenceElement.appendChild(childElement);
    		}
    	}

    	//生成主要sequence，进行各元素的排列
    	ArrayList headerRefElementList = new ArrayList();
		// The header sequence order is fixed here and must match the order in which those four
		// elements appear in submitted data.
		headerRefElementList.add(new RefElement("eform_id", "element", null, null));
		headerRefElementList.add(new RefElement("eform_name", "element", null, null));
		headerRefElementList.add(new RefElement("eform_ver", "element", null, null));
		headerRefElementList.add(new RefElement("eform_data_id", "element", null, null));

		Element headerElement = genXSDSequenceElement(doc, "header", headerRefElementList);
		xsdElement.appendChild(headerElement);

		ArrayList refElementList = new ArrayList();
		for (int i = 0; i < itemRefMap.size(); i++) {
			refElementList.add(itemRefMap.getValue(i));
		}
		Element itemElement = genXSDSequenceElement(doc, "item", refElementList);
		xsdElement.appendChild(itemElement);

		refElementList = new ArrayList();
		for (int i = 0; i < attachmentRefMap.size(); i++) {
			refElementList.add(attachmentRefMap.getValue(i));
		}
		Element attachmentElement = genXSDSequenceElement(doc, "attachment", refElementList);
		xsdElement.appendChild(attachmentElement);

		ArrayList mainRefElementList = new ArrayList();
		mainRefElementList.add(new RefElement("header", "element", null, null));
		mainRefElementList.add(new RefElement("item", "element", null, null));
		mainRefElementList.add(new RefElement("attachment", "element", null, null));

		// eform_data ties the three sections together in the order header, item, attachment.
		Element mainElement = genXSDSequenceElement(doc, "eform_data", mainRefElementList);
		xsdElement.appendChild(mainElement);

    	return new ByteArrayInputStream(XMLHelper.genXML(doc, "UTF-8"));
    }

    /**
     * Wraps a simple type restriction around the named element; a false required adds nillable,
     * the type maps string, float and integer case-insensitively to xs:string, xs:decimal and
     * xs:integer, and any other value falls back to xs:string. A null restriction map or enum list
     * simply adds no facets.
     */
    private static Element genXSDSimpleTypeElement(Document doc, String name, String type, boolean required, HashMap restrictionMap, List enumValueList) {

    	Element itemElement = doc.createElementNS(XSD_NS, "xs:element");
    	itemElement.setAttribute("name", name);

    	if (!required) {
    		itemElement.setAttribute("nillable", "true");
    	}

    	Element simpleTypeElement = doc.createElementNS(XSD_NS, "xs:simpleType");
    	itemElement.appendChild(simpleTypeElement);

    	Element restrictionElement = doc.createElementNS(XSD_NS, "xs:restriction");
    	if ("string".equalsIgnoreCase(type)) {
    		restrictionElement.setAttribute("base", "xs:string");
    	} else if ("float".equalsIgnoreCase(type)) {
    		restrictionElement.setAttribute("base", "xs:decimal");
    	} else if ("integer".equalsIgnoreCase(type)) {
    		restrictionElement.setAttribute("base", "xs:integer");
    	} else {
    		restrictionElement.setAttribute("base", "xs:string");
    	}
    	simpleTypeElement.appendChild(restrictionElement);

    	//如果restrictionMap不为null，且restrictionMap包含maxLength key
    	if (restrictionMap != null && restrictionMap.containsKey("maxLength")) {
    		Element maxlengthElement = doc.createElementNS(XSD_NS, "xs:maxLength");
    		maxlengthElement.setAttribute("value", (String)restrictionMap.get("maxLength"));
    		restrictionElement.appendChild(maxlengthElement);
    	}

    	//如果enumValueList不为null
    	if (enumValueList != null) {
    		//添加enumeration子节点
    		for (int j = 0; j < enumValueList.size(); j++) {
	    		Element enumerationElement = doc.createElementNS(XSD_NS, "xs:enumeration");
	    		enumerationElement.setAttribute("value", (String)enumValueList.get(j));
	    		restrictionElement.appendChild(enumerationElement);
    		}
    	}

    	return itemElement;
    }

    /**
     * Produces an element with an attribute-only complex type: filename as xs:string, size as
     * xs:long, and code with no declared type; when required is true, filename and size both get
     * use required.
     */
    private static Element genXSDComplexTypeElement(Document doc, String name, boolean required) {
    	Element attachmentElement = doc.createElementNS(XSD_NS, "xs:element");
    	attachmentElement.setAttribute("name", name);

    	Element complexTypeElement = doc.createElementNS(XSD_NS, "xs:complexType");
    	attachmentElement.appendChild(complexTypeElement);

    	Element filenameAttributeElement = doc.createElementNS(XSD_NS, "xs:attribute");
    	filenameAttributeElement.setAttribute("name", "filename");
    	filenameAttributeElement.setAttribute("type", "xs:string");
    	if (required) {
    		filenameAttributeElement.setAttribute("use", "required");
    	}
    	complexTypeElement.appendChild(filenameAttributeElement);

    	Element sizeAttributeElement = doc.createElementNS(XSD_NS, "xs:attribute");
    	sizeAttributeElement.setAttribute("name", "size");
    	sizeAttributeElement.setAttribute("type", "xs:long");
    	if (required) {
    		sizeAttributeElement.setAttribute("use", "required");
    	}
    	complexTypeElement.appendChild(sizeAttributeElement);

    	Element codeAttributeElement = doc.createElementNS(XSD_NS, "xs:attribute");
    	codeAttributeElement.setAttribute("name", "code");
    	complexTypeElement.appendChild(codeAttributeElement);

    	return attachmentElement;
    }

    /**
     * Wraps the refs in an xs:element of the given name with a complexType and sequence; each
     * entry becomes an element ref or group ref by its type, compared case-insensitively, and
     * entries of any other type are skipped. A null list yields an empty sequence.
     */
    private static Element genXSDSequenceElement(Document doc, String name, List refElementList) {

    	Element sequenceMainElement = doc.createElementNS(XSD_NS, "xs:element");
    	sequenceMainElement.setAttribute("name", name);

    	Element complexTypeElement = doc.createElementNS(XSD_NS, "xs:complexType");
    	sequenceMainElement.appendChild(complexTypeElement);

    	Element sequenceElement = doc.createElementNS(XSD_NS, "xs:sequence");
    	complexTypeElement.appendChild(sequenceElement);

    	if (refElementList != null) {
	    	for (int i = 0; i < refElementList.size(); i++) {
	    		RefElement re = (RefElement)refElementList.get(i);
	        	if ("element".equalsIgnoreCase(re.type)) {
	        		Element elementElement = doc.createElementNS(XSD_NS, "xs:element");
	        		elementElement.setAttribute("ref", re.name);
	        		// Occurrence bounds are written only when non-empty, so an omitted bound falls
	        		// back to the schema default of one.
	        		if (re.minOccurs != null && !"".equals(re.minOccurs)) {
	        			elementElement.setAttribute("minOccurs", re.minOccurs);
	        		}
	        		if (re.maxOccurs != null && !"".equals(re.maxOccurs)) {
	        			elementElement.setAttribute("maxOccurs", re.maxOccurs);
	        		}
	        		sequenceElement.appendChild(elementElement);
	        	} else if ("group".equalsIgnoreCase(re.type)) {
	        		Element groupElement = doc.createElementNS(XSD_NS, "xs:group");
	        		groupElement.setAttribute("ref", re.name);
	        		if (re.minOccurs != null && !"".equals(re.minOccurs)) {
	        			groupElement.setAttribute("minOccurs", re.minOccurs);
	        		}
	        		if (re.maxOccurs != null && !"".equals(re.maxOccurs)) {
	        			groupElement.setAttribute("maxOccurs", re.maxOccurs);
	        		}
	        		sequenceElement.appendChild(groupElement);
	        	}
	    	}
    	}

    	return sequenceMainElement;
    }

    /**
     * Plain holder for one sequence entry: the referenced name, whether it is an element or a
     * group, and optional occurrence bounds kept as strings so unbounded can be stored.
     */
    private static class RefElement {
    	private String name = null;
    	private String type = null;
    	private String minOccurs = null;
    	private String maxOccurs = null;

    	public RefElement(String name, String type, String minOccurs, String maxOccurs) {
    		this.name = name;
    		this.type = type;
    		this.minOccurs = minOccurs;
    		this.maxOccurs = maxOccurs;
    	}
    }
}
