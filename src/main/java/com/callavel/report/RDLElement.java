/*
 * Base for elements in the RDL namespace. The default transform emits no element of its own; it
 * transforms each child except raw Dom4jElement content into the given parent in order, then
 * returns that parent. prepareOutput copies this element's attributes onto a given dom4j element.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public abstract class RDLElement extends ReportElement {
	RDLElement(String localName) {
		super("http://www.callavel.com/RDL", localName, "rdl:" + localName);
	}

	Element transform(Element parentElement, TransformContext context,
			Element rowElement) throws ReportTransformException {
		int i = 0;
		int size = this.contents.size();
		for (i = 0; i < size; i++) {
			ReportElement eachElement = contents.getReportElement(i);
			if (eachElement instanceof Dom4jElement) {//Dom4j 内容不参与转换
				continue;
			}
			eachElement.transform(parentElement, context, rowElement);
		}
		return parentElement;
	}

	void prepareOutput(Element parentDomElement)
			throws ReportTransformException {
		for (ReportAttribute att : attributes) {
			// Prefixed attributes are written as namespaced QNames, and unprefixed ones by local
			// name only.
			if (att.getPrefixName() != null && !"".equals(att.getPrefixName())) {
				parentDomElement.addAttribute(
						new QName(att.getLocalName(), new Namespace(att
								.getPrefixName(), att.getNamespaceURI())), att
								.getValue());
			} else
				parentDomElement
						.addAttribute(att.getLocalName(), att.getValue());
		}
	}

}
