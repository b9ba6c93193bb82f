/*
 * Groups several RDL repeat children and compiles them as one unit. Each repeat is compiled in
 * order with the same arguments, and the largest count any of them returns becomes the result.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class MultiRepeat extends CompilableElement {

	MultiRepeat() {
		super("multi-repeat");
	}

	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)
				&& "repeat".equals(localName)) {
			Repeat result = new Repeat();
			result.setParent(this);
			this.contents.addReportElement(result);
			result.loadAttributes(atts);
			return result;
		}
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}
	public short getNodeType() {
		return MULTI_REPEAT;
	}
	/**
	 * Returns 0 when there are no repeats. For repeats returning 3, 5 and 2, the result is 5.
	 */
	public int compile(TransformContext context,
			CompiledContext compiledContext, Element childElement, int i, boolean isBand)
			throws ReportTransformException {
		int result=0;
		int repeatcount = this.contents.size();
		for (int index = 0; index < repeatcount; index++) {
			CompilableElement eachRepeat=(CompilableElement) this.contents.getReportElement(index);
			int repeats=eachRepeat.compile(context, compiledContext, childElement, i, isBand);
			result=repeats>result ? repeats : result;
		}
		return result;
	}

}
