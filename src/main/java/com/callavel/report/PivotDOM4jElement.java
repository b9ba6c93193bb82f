/*
 * Extends the raw-XML wrapper so that RDL table-column and table-row children become TableColumn
 * and TableRow report elements, with rows also kept in order in the rows list. All other children
 * go into the dom4j tree as plain Dom4jElement nodes. On transform it copies that dom4j tree into
 * the output.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class PivotDOM4jElement extends Dom4jElement {
	List<TableRow> rows = new ArrayList<TableRow>();

	PivotDOM4jElement(ReportElement parent, String namespaceURI,
			String localName, String qName) {
		super(parent, namespaceURI, localName, qName);
	}

	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI))
			if ("table-column".equals(localName)) {		//表示新增了一列
				TableColumn result = new TableColumn();
				result.setParent(this);
				result.loadAttributes(atts);
				this.contents.addReportElement(result);
				return result;
			} else if ("table-row".equals(localName)) {
				TableRow result = new TableRow();
				result.setParent(this);
				result.loadAttributes(atts);
				this.contents.addReportElement(result);
				rows.add(result);
				return result;
			} else {
				return super.addElement(namespaceURI, localName, qName, atts);
			}
		// Non-RDL children get the same plain dom4j handling as unknown RDL ones.
		return super.addElement(namespaceURI, localName, qName, atts);

	}

	@Override
	public short getNodeType() {
		return super.getNodeType();
	}

	public Element transform(Element parentDomElement,
			TransformContext context, Element rowElement)
			throws ReportTransformException {
		// Attaches a copy of the wrapped dom4j node to the output parent. Returns the parent, not
		// the attached node.
		parentDomElement.add((Element) this.asDom4jElement().clone());
		return parentDomElement;
	}

}
