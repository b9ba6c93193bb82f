/*
 * Groups the columns, repeats, multi-repeats and variables of a table's column axis. Compilation
 * creates a CompiledGather for this group and sets it on the result table before any child
 * compiles. It then compiles each child in order with the gather as its context, so the children
 * register under this group. Each child starts at colNum plus the columns used so far, and the
 * total is returned to the caller.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class TableColumns extends CompilableElement {

	TableColumns() {
		super("table-columns");
	}

	@Override
	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)) {
			if ("table-column".equals(localName)) {
				TableColumn tableColumn = new TableColumn();
				tableColumn.setParent(this);
				tableColumn.loadAttributes(atts);
				contents.addReportElement(tableColumn);
				return tableColumn;
			}
			if ("repeat".equals(localName)){
				Repeat repeat = new Repeat();
				repeat.setParent(this);
				repeat.loadAttributes(atts);
				contents.addReportElement(repeat);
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
		return TABLE_COLUMNS;
	}

	@Override
	public int compile(TransformContext transformContext,
			CompiledContext compiledContext, Element data, int colNum,
			boolean withHead) throws ReportTransformException {
		CompiledGather gather = new CompiledGather(compiledContext, this);
		CompiledTableContext tableContext = (CompiledTableContext)compiledContext;
		tableContext.getResultTable().setGather(gather);
		int usedColCount = 0;
		int length = contents.size();
		// Start positions accumulate: starting at 0 with children that use 1, 3 and 1 columns,
		// they start at 0, 1 and 4, and the method returns 5. Each child is cast to
		// CompilableElement.
		for (int i = 0; i < length; i++){
			usedColCount += ((CompilableElement)contents.getReportElement(i)).compile(transformContext, gather, data, colNum+usedColCount, withHead);
		}
		return usedColCount;
	}
}
