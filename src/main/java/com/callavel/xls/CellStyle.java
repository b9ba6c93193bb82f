/*
 * Flattens a Style element into a map from "child/attribute" local names to raw values, plus a map
 * of borders by position. Workbook links each style to its parent after all styles are read. Every
 * getter falls back through that parent chain, so a value is null, or false for the flags, only
 * when no style in the chain sets it.
 */
package com.callavel.xls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 单元格样式(Style元素)，取值为属性的原文，未设置时为null
 */
public class CellStyle {
	private String id;

	private String parentId;

	/**
	 * Null when Parent is absent or names no known style; lookups then stop at this style.
	 */
	private CellStyle parent;

	// "子元素名/属性本地名" -> 值，如"Font/Bold"
	private Map<String, String> values = new HashMap<String, String>();

	// Border/@ss:Position -> 边框
	private Map<String, CellBorder> borders = new HashMap<String, CellBorder>();

	CellStyle(String id) {
		this.id = id;
	}

	CellStyle(Element style) {
		this(Workbook.attribute(style, "ID"));
		parentId = Workbook.attribute(style, "Parent");
		for (Iterator<?> it = style.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			for (Iterator<?> attrs = e.attributeIterator(); attrs.hasNext();) {
				Attribute a = (Attribute) attrs.next();
				// Only attributes of direct children are stored, by local name, so ss:Bold under
				// Font becomes "Font/Bold"; if a child name repeats, the later value wins.
				values.put(e.getName() + "/" + a.getName(), a.getValue());
			}
		}
		for (Element border : Workbook.children(Workbook.child(style, "Borders"), "Border")) {
			// A later Border with the same Position replaces the earlier one.
			borders.put(Workbook.attribute(border, "Position"), new CellBorder(border));
		}
	}

	String getParentId() {
		return parentId;
	}

	void setParent(CellStyle parent) {
		this.parent = parent;
	}

	private String get(String key) {
		String value = values.get(key);
		// Parent links must not form a cycle, or this recursion does not end.
		return value == null && parent != null ? parent.get(key) : value;
	}

	private CellBorder getBorder(String position) {
		CellBorder border = borders.get(position);
		return border == null && parent != null ? parent.getBorder(position) : border;
	}

	public String getId() {
		return id;
	}

	public String getHAlign() {
		return get("Alignment/Horizontal");
	}

	public String getVAlign() {
		return get("Alignment/Vertical");
	}

	public String getVerticalText() {
		return get("Alignment/VerticalText");
	}

	public String getWrapText() {
		return get("Alignment/WrapText");
	}

	public String getFontName() {
		return get("Font/FontName");
	}

	/**
	 * 字号，单位为磅，不带单位
	 */
	public String getFontSize() {
		return get("Font/Size");
	}

	public String getFontColor() {
		return get("Font/Color");
	}

	public boolean getBold() {
		// Only the exact text "1" counts; "true" or an absent value gives false.
		return "1".equals(get("Font/Bold"));
	}

	public boolean getItalic() {
		return "1".equals(get("Font/Italic"));
	}

	public boolean getUnderline() {
		String underline = get("Font/Underline");
		// Any value other than None, such as Single, counts as underlined.
		return underline != null && !"None".equals(underline);
	}

	public String getBgColor() {
		return get("Interior/Color");
	}

	public String getPattern() {
		return get("Interior/Pattern");
	}

	public String getFormat() {
		return get("NumberFormat/Format");
	}

	public CellBorder getTopBorder() {
		return getBorder("Top");
	}

	public CellBorder getBottomBorder() {
		return getBorder("Bottom");
	}

	public CellBorder getLeftBorder() {
		return getBorder("Left");
	}

	public CellBorder getRightBorder() {
		return getBorder("Right");
	}

	public CellBorder getDiagonalLeft() {
		return getBorder("DiagonalLeft");
	}

	public CellBorder getDiagonalRight() {
		return getBorder("DiagonalRight");
	}
}
