/*
 * Parses a form description XML stream into header values, an ordered page list and two name-keyed
 * maps of item and attachment descriptions, all filled once by the constructor. The constructor
 * reads the whole document, closes the stream, then walks fixed XPath paths under /eform. It hands
 * each child element of /eform/item and /eform/attachment to a builder method that copies its
 * attributes and nested enum, default and role elements. getDefaultEFormData then uses the filled
 * maps to produce an empty data object whose items follow the description's order.
 */
package wfc.facility.eform4.eform;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataAttachment;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.service.log.Log;
import wfc.service.util.OrderedHashMap;
import wfc.service.xml.XMLHelper;

/**
 * <p>
 * 表单描述。
 * <p>
 * 可支持缓存。
 */
public class EFormDesc implements Serializable {
    /** EForm ID */
    public String eFormID = null;
    /** EForm 业务名称 */
    public String eFormName = null;
    /** EForm 版本 */
    public int eFormVer = 0;
    /** EForm HTML编码后的文件名 */
    public String eFormHtmlFilename = null;
    /** 页面列表 */
    public List pageList = new ArrayList(); // <EFormDescPage>
    /** 属性列表 */
    public OrderedHashMap itemMap = new OrderedHashMap(); // <name, EFormDescItem>
    /** 附件属性列表 */
    public OrderedHashMap attachmentMap = new OrderedHashMap(); // <name, EFormDescAttachment>

    /**
     * The stream is consumed and closed here, so callers must not reuse it; a failure to close is
     * only logged, and the parsed document is still used.
     */
    public EFormDesc(InputStream is) {

        /** 读取XML */
        Document doc = XMLHelper.getDoc(is);

        try {
            is.close();
        } catch (IOException ex) {
            Log.warn(ex);
        }

        String xpath = null;
        Element element = null;

        /** 表头 */
        xpath = "/eform/header/eform_id";
        eFormID = XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath));

        xpath = "/eform/header/eform_name";
        eFormName = XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath));

        xpath = "/eform/header/eform_ver";
        // Integer.parseInt throws NumberFormatException if the eform_ver text is not a whole
        // number, which aborts construction.
        eFormVer = Integer.parseInt(XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath)));

        xpath = "/eform/header/filename";
        eFormHtmlFilename = XMLHelper.getOwnText((Element) XMLHelper.selectSingleNode(doc, xpath));

        /** 页面描述Page */
        xpath = "/eform/page";
        // Pages carry only their name and msgname attributes and are kept in document order.
        NodeList nl = XMLHelper.selectNodeList(doc, xpath);
        for (int i = 0; i < nl.getLength(); i++) {
            element = (Element) nl.item(i);
            EFormDescPage page = new EFormDescPage();

            page.name = element.getAttribute("name");
            page.msgName = element.getAttribute("msgname");

            pageList.add(page);
        }

        /** 属性描述 */
        xpath = "/eform/item/*";
        nl = XMLHelper.selectNodeList(doc, xpath);
        for (int i = 0; i < nl.getLength(); i++) {
            element = (Element) nl.item(i);
            EFormDescItem descItem = newDescItem(element);
            // Items are keyed by their element tag name, so the tag itself is the item name that
            // getDefaultEFormData later uses.
            itemMap.put(element.getNodeName(), descItem);
        }

        /** 附件描述 */
        xpath = "/eform/attachment/*";
        nl = XMLHelper.selectNodeList(doc, xpath);
        for (int i = 0; i < nl.getLength(); i++) {
            element = (Element) nl.item(i);
            EFormDescAttachment descAttachment = newDescAttachment(element);
            attachmentMap.put(element.getNodeName(), descAttachment);
        }

    }

    /**
     * <p>
     * 创建属性描述。
     * 
     * @param element
     * @return 属性描述。
     */
    private EFormDescItem newDescItem(Element element) {
        // DOM getAttribute returns an empty string for an absent attribute, so unset text fields
        // become "" rather than null, and required is true only for the exact value "yes".
        EFormDescItem item = new EFormDescItem();

        /** 属性名 */
        item.name = element.getTagName();
        /** 消息名 */
        item.msgName = element.getAttribute("msgname");
        /** 组名 */
        item.groupName = element.getAttribute("groupname");
        /** 属性域类型 */
        item.type = element.getAttribute("type");
        /** 必须项 */
        item.required = "yes".equals(element.getAttribute("required"));
        /** 最大数量 */
        item.maxoccurs = element.getAttribute("maxoccurs");
        /** 最大长度 */
        item.maxlength = element.getAttribute("maxlength");

        // init
        String count = element.getAttribute("initcount");
        // Only an integer above zero replaces the default of 1; "", "0", "-2" or "2.5" leave one
        // initial entry, so a description cannot ask for zero entries.
        if (DataType.isInteger(count) && DataType.isPositiveNumber(count, false)) {
            item.initcount = Integer.parseInt(count);
        }

        // child nodes
        // enum, role and default
        Element defaultElement = XMLHelper.getChildElementByTagName(element, "default");
        if (defaultElement != null) {
            item.defaultValue = XMLHelper.getOwnText(defaultElement);
        }

        // getElementsByTagName searches all descendants, not just direct children, so enum and
        // role elements nested at any depth under the item are collected, in document order.
        NodeList enumList = element.getElementsByTagName("enum");
        if (enumList != null) {
            for (int i = 0; i < enumList.getLength(); i++) {
                Element enumElement = (Element) enumList.item(i);
                String value = XMLHelper.getOwnText(enumElement);

                item.enumValueList.add(value);
            }
        }
        NodeList roleList = element.getElementsByTagName("role");
        if (roleList != null) {
            for (int i = 0; i < roleList.getLength(); i++) {
                Element roleElement = (Element) roleList.item(i);
                String roleOP = roleElement.getAttribute("op");

                // Role op "1" grants read and "2" grants write; any other op value, including a
                // missing one, adds the role to neither list.
                if ("1".equals(roleOP)) {
                    item.readRoleList.add(roleElement.getAttribute("name"));
                } else if ("2".equals(roleOP)) {
                    item.writeRoleList.add(roleElement.getAttribute("name"));
                }
            }
        }

        return item;
    }

    /**
     * <p>
     * 创建附件描述。
     * 
     * @param element
     * @return 附件描述。
     */
    private EFormDescAttachment newDescAttachment(Element element) {
        EFormDescAttachment attachment = new EFormDescAttachment();

        /** 属性名 */
        attachment.name = element.getTagName();
        /** 消息名 */
        attachment.msgName = element.getAttribute("msgname");
        /** 属性域类型 */
        attachment.type = element.getAttribute("type");
        /** 必须项 */
        attachment.required = "yes".equals(element.getAttribute("required"));

        // child nodes
        // role
        NodeList roleList = element.getElementsByTagName("role");
        // Same role mapping as for items; attachments have no enum, default, group or count
        // settings.
        if (roleList != null) {
            for (int i = 0; i < roleList.getLength(); i++) {
                Element roleElement = (Element) roleList.item(i);
                String roleOP = roleElement.getAttribute("op");

                if ("1".equals(roleOP)) {
                    attachment.readRoleList.add(roleElement.getAttribute("name"));
                } else if ("2".equals(roleOP)) {
                    attachment.writeRoleList.add(roleElement.getAttribute("name"));
                }
            }
        }

        return attachment;
    }

    /**
     * Builds a fresh data object on each call from the parsed description, copying the id, name
     * and version so the data can be matched back to this description.
     */
    public EFormData getDefaultEFormData() {
        EFormData data = new EFormData();

        data.eFormID = eFormID;
        data.eFormName = eFormName;
        data.eFormVer = eFormVer;

        for (int i = 0; i < itemMap.size(); i++) {
            EFormDescItem descItem = (EFormDescItem) itemMap.getValue(i);

            // Each description item yields initcount data items in itemMap order; e.g. item a with
            // initcount 2 followed by b with 1 gives a, a, b in itemList.
            for (int j = 0; j < descItem.initcount; j++) {
                EFormDataItem dataItem = new EFormDataItem(descItem.name);

                // groupName is copied only when non-empty, so items without a groupname attribute
                // keep the data item's own default.
                if (descItem.groupName != null && !"".equals(descItem.groupName)) {
                    dataItem.groupName = descItem.groupName;
                }

                data.itemList.add(dataItem);
            }
        }

        // Exactly one empty attachment entry is made per described attachment, keyed by its name.
        for (int i = 0; i < attachmentMap.size(); i++) {
            EFormDescAttachment descAttachment = (EFormDescAttachment) attachmentMap.getValue(i);
            EFormDataAttachment attachment = new EFormDataAttachment(descAttachment.name);

            data.attachmentMap.put(attachment.name, attachment);
        }

        return data;
    }
}
