/*
 * Groups the rows, repeats, multi-repeats and variables of a table's row axis, mirroring
 * TableColumns. Compilation creates a CompiledGather for this group and sets it on the result
 * table before its children compile. It then compiles each child in order with the gather as
 * context, starting each at rowNum plus the rows already used. The total is returned so an
 * enclosing element can continue numbering after this group.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class TableRows extends CompilableElement {

	TableRows() {
		super("table-rows");
	}

	@Override
	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)) {
			if ("table-row".equals(localName)) {
				TableRow tableRow = new TableRow();
				tableRow.setParent(this);
				tableRow.loadAttributes(atts);
				contents.addReportElement(tableRow);
				return tableRow;
			}
			if ("repeat".equals(localName)){
				Repeat repeat = new Repeat();
				repeat.setParent(this);
				contents.addReportElement(repeat);
				repeat.loadAttributes(atts);
				return repeat;
			}
			if ("variable".equals(localName)) {
				Variable variable = new Variable();
				variable.setParent(this);
				variable.loadAttributes(atts);
				contents.addReportElement(variable);
				return variable;
			}
			if ("multi-repeat".equals(localName)) {
				MultiRepeat multiRepeat = new MultiRepeat();
				multiRepeat.setParent(this);
				multiRepeat.loadAttributes(atts);
				contents.addReportElement(multiRepeat);
				return multiRepeat;
			}
		}
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return TABLE_ROWS;
	}

	@Override
	public int compile(TransformContext transformContext,
			CompiledContext compiledContext, Element data, int rowNum,
			boolean withHead) throws ReportTransformException {
		CompiledGather gather = new CompiledGather(compiledContext, this);
		CompiledTableContext tableContext = (CompiledTableContext)compiledContext;
		tableContext.getResultTable().setGather(gather);
		int usedRowCount = 0;
		int length = contents.size();
		// Each child's returned height shifts the next start: from rowNum 2, children of height 1
		// and 2 start at 2 and 3, and the method returns 3.
		for (int i = 0; i < length; i++){
			usedRowCount += ((CompilableElement)contents.getReportElement(i)).compile(transformContext, gather, data, rowNum+usedRowCount, withHead);
		}
		return usedRowCount;
	}
}
