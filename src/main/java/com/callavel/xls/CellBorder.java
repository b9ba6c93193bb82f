/*
 * Reads a Border element's Weight, LineStyle and Color once; a missing Weight becomes 0, a
 * non-integer one throws NumberFormatException, and a missing LineStyle or Color stays null.
 */
package com.callavel.xls;

import org.dom4j.Element;

/**
 * 边框(Border元素)
 */
public class CellBorder {
	private int weight;

	private String lineStyle;

	private String color;

	CellBorder(Element border) {
		weight = Workbook.intAttribute(border, "Weight", 0);
		lineStyle = Workbook.attribute(border, "LineStyle");
		color = Workbook.attribute(border, "Color");
	}

	/**
	 * 线宽，0到3
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * 线型，如Continuous、Dash、Dot、Double
	 */
	public String getLineStyle() {
		return lineStyle;
	}

	public String getColor() {
		return color;
	}
}
