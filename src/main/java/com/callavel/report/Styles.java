/*
 * Holds the style children of a report; transform asks the convertor for a styles container and
 * transforms each style into it in document order.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class Styles extends RDLElement {

	Styles() {
		super("styles");
	}

	ReportElement addElement(String namespaceuri, String localName,
			String qualifiedName, Attributes attrs) throws ReportConstructException {
		// The RDL namespace URI is compared ignoring case, but the local name must be exactly
		// style.
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceuri) && "style".equals(localName)) {
			Style style = new Style();
			style.setParent(this);
			style.loadAttributes(attrs);
			contents.addReportElement(style);
			return style;
		} 
		throw new ReportConstructException(namespaceuri, localName, qualifiedName, this);
	}

	@Override
	public short getNodeType() {
		return ReportNode.NODE;
	}

	@Override
	Element transform(Element output, TransformContext context, Element repeatIndicesContainer) throws ReportTransformException {

		Element result = context.getConvertor().addStyles(output);
		int size = contents.size();
		for (int i = 0; i < size; i++) {
			contents.getReportElement(i).transform(result, context, repeatIndicesContainer);
		}
		return result;
	}
	
}
