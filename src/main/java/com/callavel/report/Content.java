/*
 * Models the RDL content element while a report is parsed and transformed. During parsing, a table
 * child in the RDL namespace becomes a Table and any XSL-FO child becomes an FOElement; each is
 * attached to this element, and anything else raises ReportConstructException. On transform, each
 * child receives the same target and context in order, and the target is returned unchanged.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class Content extends RDLElement {

	Content() {
		super("content");
	}
	
	@Override
	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		// The RDL namespace is compared ignoring case, while the FO namespace must match exactly.
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)) {
			if ("table".equals(localName)) {
				Table table = new Table();
				table.setParent(this);
				table.loadAttributes(atts);
				contents.addReportElement(table);
				return table;
			}
		} else if ("http://www.w3.org/1999/XSL/Format".equals(namespaceURI)) {
			FOElement fo = new FOElement(localName);
			fo.setParent(this);
			fo.loadAttributes(atts);
			contents.addReportElement(fo);
			return fo;
		} 
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return CONTENT;
	}

	public String getLayout() {
		// Layout falls back to "any" when the attribute is absent.
		return this.getAttributeValue("layout", "any");
	}

	@Override
	void prepareOutput(Element e) throws ReportTransformException {
	}

	@Override
	Element transform(Element target, TransformContext context, Element contextNode) throws ReportTransformException {
		int size = contents.size();
		for (int i=0; i<size; i++) {
			contents.getReportElement(i).transform(target, context, contextNode);
		}
		return target;
	}
	
}
