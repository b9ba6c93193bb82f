/*
 * Holds arbitrary XML under a mapping element as Dom4jElement children of any namespace, and finds
 * a child by its id attribute.
 */
package com.callavel.report;

import org.xml.sax.Attributes;

public class Mapping extends RDLElement {

	Mapping() {
		super("mapping");
	}

	@Override
	public ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		ReportElement result = new Dom4jElement(this, namespaceURI, localName,
				qName);
		result.loadAttributes(atts);
		this.contents.addReportElement(result);
		return result;
	}

	@Override
	public short getNodeType() {
		return MAPPING;
	}

	public ReportElement getDataset(String dataId) {
		// Linear scan that returns the first child whose id equals dataId, or null when none
		// matches. dataId must be non-null.
		for (ReportElement eachElement : this.contents) {
			if (dataId.equals(eachElement.getAttributeValue("id")))
				return eachElement;
		}
		return null;
	}

}
