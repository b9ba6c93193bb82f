/*
 * Defines the report's variable element, which rejects every child element. When compiled, it
 * creates a CompiledVariable under the parent context. Its value is the literal value attribute if
 * present, otherwise the ref XPath evaluated on the current data through the result table,
 * otherwise default-value, which falls back to an empty string.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class Variable extends CompilableElement {

	Variable() {
		super("variable");
	}

	@Override
	ReportElement addElement(String nsUri, String localName, String qName, Attributes atts) throws ReportConstructException {
		throw new ReportConstructException(nsUri, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return VARIABLE;
	}

	@Override
	public int compile(TransformContext context, CompiledContext parent, Element data, int position, boolean onlykeepExpress) throws ReportTransformException {
		// The parent must be a CompiledTableContext, or this cast throws.
		CompiledTable currentTable = ((CompiledTableContext) parent).getResultTable();
		String ref = getAttributeValue("ref");
		String value = getAttributeValue("value");
		String type = getAttributeValue("type");
		String defaultValue = getAttributeValue("default-value", "");
		if (value != null) {
			new CompiledVariable(parent, this, value, type);
		} else if (ref != null) {
			value = currentTable.calculateXPathValue(ref, data, defaultValue).toString();
			new CompiledVariable(parent, this, value, type);
		} else {
			new CompiledVariable(parent, this, defaultValue, type);
		}
		// This always reports 0 to the caller, whichever branch supplied the value.
		return 0;
	}
}
