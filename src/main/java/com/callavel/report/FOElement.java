/*
 * Models an XSL-FO element of the report template. It accepts only XSL-FO children and collects
 * non-blank text. On transform it emits a matching dom4j element under the given parent, copies
 * its attributes onto it, adds its text and then transforms its children into it in document
 * order.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.xml.sax.Attributes;

public class FOElement extends ReportElement {
	private StringBuffer text = new StringBuffer();

	FOElement(String localName) {
		super("http://www.w3.org/1999/XSL/Format", localName, "fo:" + localName);
	}

	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		// Any child outside the XSL-FO namespace, an RDL report-item included, aborts
		// construction.
		if ("http://www.callavel.com/RDL".equals(namespaceURI)
				&& "report-item".equals(localName)
				|| !"http://www.w3.org/1999/XSL/Format".equals(namespaceURI))
			throw new ReportConstructException(namespaceURI, localName, qName,
					this);
		ReportElement result = new FOElement(localName);
		result.setParent(this);
		result.loadAttributes(atts);
		this.contents.addReportElement(result);
		return result;
	}

	Element transform(Element parentDomElement, TransformContext context,
			Element rowElement) throws ReportTransformException {
		Element domElement;
		// A null or empty prefix gives an element with only a local name, not a namespaced QName.
		if (this.prefixName == null || "".equals(prefixName))
			domElement = parentDomElement.addElement(this.localName);
		else
			domElement = parentDomElement.addElement(new QName(this.localName,
					new Namespace(this.prefixName, this.namespaceURI)));
		this.prepareOutput(domElement);
		// All collected text is written before the children, so text that sat between child
		// elements in the source ends up ahead of them.
		if (this.text.length() > 0)
			domElement.addText(this.text.toString());
		int elementCount = this.contents.size();
		for (int i = 0; i < elementCount; i++) {
			ReportElement reportElement = contents.getReportElement(i);
			reportElement.transform(domElement, context, rowElement);
		}
		return domElement;
	}

	void rejectText(String text) throws ReportConstructException {
		// Whitespace-only pieces are dropped, and other pieces are appended untrimmed, so a piece
		// like " Total " keeps its spaces.
		if (text != null && !"".equals(text.trim())) {
			this.text.append(text);
		}
	}

	public short getNodeType() {
		return FO_ELEMENT;
	}

	void prepareOutput(Element domElement) throws ReportTransformException {
		// 生成开始标签
		for (ReportAttribute att : attributes) {
			// Prefixed attributes are written as namespaced QNames, and unprefixed ones by local
			// name only.
			if (att.getPrefixName() != null && !"".equals(att.getPrefixName()))
				domElement.addAttribute(
						new QName(att.getLocalName(), new Namespace(att
								.getPrefixName(), att.getNamespaceURI())), att
								.getValue());
			else
				domElement.addAttribute(att.getLocalName(), att.getValue());
		}
	}
}
