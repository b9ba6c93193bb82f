/*
 * Defines one column of a report table's column axis, holding its cells, which are matched to rows
 * by their row attribute, and its variables. Compilation registers the column as a dimension of
 * the result table. It returns usedColCount, so the parent group knows how many columns to advance
 * before the next child. colNum is plain state stored through its setter; compile does not set it.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class TableColumn extends CompilableElement {

	TableColumn() {
		super("table-column");
	}

	@Override
	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)) {
			if ("table-cell".equals(localName)) {
				TableCell tableCell = new TableCell();
				tableCell.setParent(this);
				tableCell.loadAttributes(atts);
				contents.addReportElement(tableCell);
				return tableCell;
			}
			if ("variable".equals(localName)) {
				Variable variable = new Variable();
				variable.setParent(this);
				variable.loadAttributes(atts);
				contents.addReportElement(variable);
				return variable;
			}
		}
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return TABLE_COLUMN;
	}

	/**
	 * Scans the children in order and returns the first whose row attribute equals the given row,
	 * or null when none matches.
	 */
	public TableCell getCellByRow(String row) { 
		int length = contents.size(); 
		for (int i = 0; i < length; i++) { 
			ReportElement re = contents.getReportElement(i); 
			if (row.equals(re.getAttributeValue("row")))
				return (TableCell) re; 
		} 
		return null; 
	}
	
	/**
	 * An absent visibility attribute reads as "visiable", and isVisiable is true only for exactly
	 * that string.
	 */
	public String getVisibility(){
		return getAttributeValue("visibility", "visiable");
	}
	
	public boolean isVisiable(){
		String visibility = getVisibility();
		return "visiable".equals(visibility);
	}

	@Override
	public int compile(TransformContext transformContext,
			CompiledContext compiledContext, Element data, int colNum,
			boolean withHead) throws ReportTransformException {
		CompiledTableContext tableContext = (CompiledTableContext)compiledContext;
		tableContext.getResultTable().addDimension(compiledContext, this, data, colNum);
		// Defaults to 1; a value of "2" makes the parent start its next child two columns later.
		int usedColCount = Integer.valueOf(getAttributeValue("usedColCount", "1"));
		return usedColCount;
	}
	
	private int colNum;
	
	public void setColNum(int colNum){
		this.colNum = colNum;
	}
	
	public int getColNum(){
		return colNum;
	}
}
