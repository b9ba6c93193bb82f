/*
 * Defines one row of a report table, keeping its cells both in order and by column name, along
 * with its variables. Compilation registers the row as a dimension of the result table. It returns
 * the row's height as the largest level among its children, so a pivot cell can make one row
 * occupy several result rows. rowNum, mainField and editRowNum are plain state set from outside.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class TableRow extends CompilableElement {

	/**
	 * Keyed by each cell's column attribute. A later cell with the same column replaces the
	 * earlier one here, while the cells list keeps both.
	 */
	private HashMap<String,TableCell> cellsByColumn = new HashMap<String,TableCell>();
	
	/**
	 * Cells in declaration order; the list is package-visible.
	 */
	List<TableCell> cells = new ArrayList<TableCell>();
	
	private int rowNum;
	
	private String mainField;
	
	private int editRowNum;
	
	TableRow() {
		super("table-row");
	}

	@Override
	public ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)) {
			if ("table-cell".equals(localName)) {
				TableCell tableCell = new TableCell();
				tableCell.setParent(this);
				tableCell.loadAttributes(atts);
				contents.addReportElement(tableCell);
				cellsByColumn.put(tableCell.getAttributeValue("column"), tableCell);
				cells.add(tableCell);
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
		return TABLE_ROW;
	}

	public TableCell getCellByColumn(String columnName){
		return cellsByColumn.get(columnName);
	}
	
	@Override
	public int compile(TransformContext transformContext,
			CompiledContext compiledContext, Element data, int rowNum,
			boolean withHead) throws ReportTransformException {
		CompiledTableContext tableContext = (CompiledTableContext)compiledContext;
		tableContext.getResultTable().addDimension(compiledContext, this, data, rowNum, withHead);
		
		// Takes the largest child level: cells of level 1 and 3 give 3, and a row with no children
		// gives 1.
		int level = 1;
		for(ReportElement tableCell:this.contents){
			if(tableCell.getLevel()>level)level=tableCell.getLevel();
		}
		return level;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getRowNum() {
		return rowNum;
	}

	public String getMainField() {
		return mainField;
	}

	public void setMainField(String mainField) {
		this.mainField = mainField;
	}

	public int getEditRowNum() {
		return editRowNum;
	}

	public void setEditRowNum(int editRowNum) {
		this.editRowNum = editRowNum;
	}
	
}
