/*
 * DOM helpers: parse or create namespace-aware documents, run XPath queries, read and replace an
 * element's own text, find a direct child element, and serialize a document or element. Every
 * checked failure from the XML APIs is rethrown as RuntimeException, so callers need no try
 * blocks. Text replacement first clears the existing text and CDATA children, then adds one new
 * node. Serialization goes through one identity transform that sets the encoding and whether the
 * XML declaration is written.
 */
package wfc.service.xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wfc.service.util.FileHelper;

/** XML 操作. */
public class XMLHelper {
	public static Document getDoc(InputStream is) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(is);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Document newDoc() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Node selectSingleNode(Node node, String xpath) {
		try {
			// Builds a new XPath object per call. NODE gives the first match in document order, or
			// null when nothing matches.
			return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static NodeList selectNodeList(Node node, String xpath) {
		try {
			// NODESET gives an empty list, not null, when nothing matches.
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** 元素自身的文本（文本与 CDATA 子节点） */
	public static String getOwnText(Element element) {
		StringBuffer sb = new StringBuffer();
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			// Only direct text and CDATA children count: for <a>x<b>y</b>z</a> the result is xz.
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(node.getNodeValue());
			}
		}
		return sb.toString();
	}

	public static void setOwnText(Element element, String text) {
		// Old text goes first, so the element ends with exactly one text node; null leaves it with
		// none.
		removeOwnText(element);
		if (text != null) {
			element.appendChild(element.getOwnerDocument().createTextNode(text));
		}
	}

	public static void setOwnCDATASection(Element element, String text) {
		removeOwnText(element);
		if (text != null) {
			element.appendChild(element.getOwnerDocument().createCDATASection(text));
		}
	}

	private static void removeOwnText(Element element) {
		NodeList nl = element.getChildNodes();
		// getChildNodes is live. Counting down keeps the indices of nodes not yet visited valid,
		// whereas counting up would skip the node after each removal.
		for (int i = nl.getLength() - 1; i >= 0; i--) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				element.removeChild(node);
			}
		}
	}

	/** 第一个名为 tagName 的子元素，没有时返回 null */
	public static Element getChildElementByTagName(Element element, String tagName) {
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			// Checks only direct children, compared by getNodeName, which includes any prefix, so
			// p:item does not match item.
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	public static byte[] genXML(Document doc, String encoding) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Keeps the XML declaration, unlike show.
		transform(doc, new StreamResult(baos), encoding, false);
		return baos.toByteArray();
	}

	public static void genXML(Document doc, String path, String encoding) {
		// Parent folders of the target file are created as needed.
		OutputStream os = FileHelper.createFile(path);
		try {
			transform(doc, new StreamResult(os), encoding, false);
			os.close();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** 元素的 XML 文本 */
	public static String show(Element element) {
		StringWriter sw = new StringWriter();
		// The encoding is set but the text goes to a StringWriter, and the declaration is left
		// out.
		transform(element, new StreamResult(sw), "UTF-8", true);
		return sw.toString();
	}

	private static void transform(Node node, Result result, String encoding, boolean omitDeclaration) {
		try {
			// A transformer with no stylesheet copies the node unchanged to the result.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			transformer.transform(new DOMSource(node), result);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
