/*
 * Parses a SpreadsheetML stream. It reads every Style into a CellStyle keyed by ID, adds an empty
 * Default when none exists, links each style to its parent, and then builds the worksheets in
 * document order. The static helpers match by local name, ignore prefixes and accept a null
 * parent; the other classes of this package share them.
 */
package com.callavel.xls;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Excel "XML Spreadsheet 2003"(SpreadsheetML)工作簿，元素和属性都按本地名匹配
 */
public class Workbook {
	private HashMap<String, CellStyle> styles = new HashMap<String, CellStyle>();

	private List<Worksheet> sheets = new ArrayList<Worksheet>();

	public Workbook(InputStream in) throws DocumentException {
		Element root = new SAXReader().read(in).getRootElement();
		for (Element style : children(child(root, "Styles"), "Style")) {
			// A repeated ID replaces the earlier style.
			styles.put(attribute(style, "ID"), new CellStyle(style));
		}
		// 没有Default样式时补一个空的
		if (!styles.containsKey("Default")) {
			styles.put("Default", new CellStyle("Default"));
		}
		// ss:Parent指定的样式补足子样式未设置的部分
		for (CellStyle style : styles.values()) {
			// Linked only after all styles are stored, so a parent listed after its child still
			// resolves.
			style.setParent(styles.get(style.getParentId()));
		}
		for (Element sheet : children(root, "Worksheet")) {
			sheets.add(new Worksheet(this, sheet));
		}
	}

	/**
	 * 从0开始的工作表
	 */
	public Worksheet getSheet(int index) {
		// Throws IndexOutOfBoundsException outside 0 to the sheet count minus 1.
		return sheets.get(index);
	}

	/**
	 * 样式，键为Style/@ss:ID
	 */
	public HashMap<String, CellStyle> getStyles() {
		// The field itself is returned, so worksheets and callers share the same map.
		return styles;
	}

	/**
	 * 本地名为name的第一个子元素，没有时为null
	 */
	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 本地名为name的子元素，parent为null时为空
	 */
	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		if (parent != null) {
			for (Iterator<?> it = parent.elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				if (name.equals(e.getName())) {
					result.add(e);
				}
			}
		}
		return result;
	}

	/**
	 * 本地名为name的属性值，不论前缀；没有时为null
	 */
	static String attribute(Element element, String name) {
		if (element != null) {
			for (Iterator<?> it = element.attributeIterator(); it.hasNext();) {
				Attribute a = (Attribute) it.next();
				if (name.equals(a.getName())) {
					return a.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * 整数属性，没有时为defaultValue
	 */
	static int intAttribute(Element element, String name, int defaultValue) {
		String value = attribute(element, name);
		// Spaces around the number are allowed; any other text throws NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
