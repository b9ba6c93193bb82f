package com.callavel.report;

import org.dom4j.Element;

public class ChartDOM4jElement extends Dom4jElement {

	ChartDOM4jElement(ReportElement report, String namespace,
			String tagname, String id) {
		super(report,namespace,tagname,id);
	}
	
	@Override
	public short getNodeType() {
		return super.getNodeType();
	}

	@Override
	Element transform(Element context, TransformContext transformContext,
			Element reportContext) throws ReportTransformException {
		// Appends a copy of this element's dom4j form to the context and returns that same context,
		// not the added child.
		context.add((Element) this.asDom4jElement().clone());
		return context;
	}

}
