/*
 * Reads one SpreadsheetML Cell element into position, span, formula, style id, data text and type,
 * background and comment text, using the Workbook lookup helpers. The owning Worksheet passes in
 * the 0-based row and column it computed. After construction, only value and comment can change.
 */
package com.callavel.xls;

import org.dom4j.Element;

/**
 * 单元格(Cell元素)，行列号从0开始
 */
public class Cell {
	private Worksheet sheet;

	private int rowNum;

	private int colNum;

	private int rowSpan;

	private int colSpan;

	private String value;

	private String formula;

	private String type;

	private String styleID;

	private String comment;

	private String backGround;

	Cell(Worksheet sheet, Element cell, int rowNum, int colNum) {
		this.sheet = sheet;
		this.rowNum = rowNum;
		this.colNum = colNum;
		// MergeDown counts the extra rows, so MergeDown="2" gives a span of 3 and an absent
		// attribute gives 1; MergeAcross works the same way for columns.
		rowSpan = 1 + Workbook.intAttribute(cell, "MergeDown", 0);
		colSpan = 1 + Workbook.intAttribute(cell, "MergeAcross", 0);
		formula = Workbook.attribute(cell, "Formula");
		styleID = Workbook.attribute(cell, "StyleID");
		Element data = Workbook.child(cell, "Data");
		if (data != null) {
			// 富文本取其全部文字
			value = data.getStringValue();
			type = Workbook.attribute(data, "Type");
			backGround = Workbook.attribute(data, "background");
		}
		// A missing Comment also gives null here, because children returns an empty list for a
		// null parent.
		Element commentData = Workbook.child(Workbook.child(cell, "Comment"), "Data");
		if (commentData != null) {
			comment = commentData.getStringValue();
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * ss:Formula的原文(以"="开头)
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * Data/@ss:Type：String、Number、DateTime、Boolean、Error
	 */
	public String getType() {
		return type;
	}

	public String getStyleID() {
		return styleID;
	}

	/**
	 * 备注的文字，没有备注时为null
	 */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * 备注按行读作key=value，只有key的行为""，没有时为null
	 */
	public String getValueByComment(String key) {
		if (comment == null) {
			return null;
		}
		// Lines split on LF or CRLF and the first matching key wins. For "align = left\nbold", key
		// "align" gives "left" and "bold" gives "". The text after the first '=' is kept whole, so
		// "a=b=c" gives "b=c".
		for (String line : comment.split("\r?\n")) {
			int index = line.indexOf('=');
			String name = index < 0 ? line : line.substring(0, index);
			if (key.equals(name.trim())) {
				return index < 0 ? "" : line.substring(index + 1).trim();
			}
		}
		return null;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public int getColSpan() {
		return colSpan;
	}

	public int getRowNum() {
		return rowNum;
	}

	public int getColNum() {
		return colNum;
	}

	public Worksheet getSheet() {
		return sheet;
	}

	/**
	 * Data/@background，ExcelConvertor写出的背景图片
	 */
	public String getBackGround() {
		return backGround;
	}
}
