/*
 * Holds the single root element of a report's embedded data. The first start element under it
 * becomes a Dom4jElement kept in contents and returned by getData, and any further one is rejected
 * with an exception.
 */
package com.callavel.report;

import org.xml.sax.Attributes;

/**
 * 报表数据集元素，只允许包含一个根元素
 */
public class Dataset extends RDLElement {
	private Dom4jElement dataElement;

	Dataset() {
		super("dataset");
	}

	@Override
	ReportElement addElement(String uri, String localName, String qName,
			Attributes attributes) throws ReportConstructException {
		if (dataElement != null)
			throw new ReportConstructException("Dataset下只允许出现一个根元素");

		dataElement = new Dom4jElement(this, uri, localName, qName);
		dataElement.loadAttributes(attributes);
		contents.addReportElement(dataElement);
		return dataElement;
	}

	@Override
	public short getNodeType() {
		return DATASET;
	}

	public Dom4jElement getData() {
		return dataElement;
	}

}
