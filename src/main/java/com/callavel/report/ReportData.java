/*
 * A fixed rdl:report-data node whose transform produces no output and returns null.
 */
package com.callavel.report;

import org.dom4j.Element;

public class ReportData extends Dom4jElement {

	ReportData(ReportElement parent) {
		super(parent, ReportElement.URL_RDL, "report-data", "rdl:report-data");
	}

	public short getNodeType() {
		return REPORT_DATA;
	}

	Element transform(Element elemContext, TransformContext context, Element dataset)
			throws ReportTransformException {
		return null;
	}

}
