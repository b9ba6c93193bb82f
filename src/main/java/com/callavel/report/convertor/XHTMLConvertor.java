/*
 * Turns the generic report-building calls of the Convertor interface into a dom4j XHTML tree. Most
 * page-structure hooks return their parent unchanged, while tables, rows, columns and cells become
 * XHTML elements and report styles become CSS rules inside a style element. addStyles sets the
 * class prefix that addStyle and addTableCell both rely on, so it must run first. addTable writes
 * autoHeight and defaultHeight onto the table element, where addTableRow and addTableColumn read
 * them back. createImage sizes chart, slant-line or barcode placeholders from the spanned rows and
 * columns and records their id on the document root.
 */
package com.callavel.report.convertor;

import com.callavel.common.HTMLParser;
import com.callavel.report.Convertor;
import com.callavel.report.Layout;
import com.callavel.report.LayoutRegion;
import com.callavel.report.ReportAttribute;
import com.callavel.report.ReportElement;
import com.callavel.report.Style;
import com.callavel.report.Styles;
import com.callavel.report.Table;
import com.callavel.report.TableCell;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 与XHTML相关的转换。
 */
public class XHTMLConvertor implements Convertor {
	/**
	 * 作为style类前缀。
	 */
	private String classPrefix;
	
	/**
	 * 表高度是否自动。
	 */
	private String autoHeight = "false";

	/**
	 * 默认高度。
	 */
	private String defaultHeight = "19";


	static Logger logger = Logger.getLogger(XHTMLConvertor.class);

	/**
	 * Joins every attribute of e as "name:value" separated by ";", e.g. color=red and width=5 give
	 * "color:red;width:5". Returns null instead of an empty string when e has none, which
	 * appendStyle treats as nothing to add.
	 */
	private String attributesToString(Element e) {
		String attrs = "";

		for (int i = 0; i < e.attributeCount(); i++) {
			Attribute attr = e.attribute(i);
			attrs += attr.getName() + ":" + attr.getValue();

			// Only puts a separator between pairs, so the string never ends with ";".
			if (i < e.attributeCount() - 1)
				attrs += ";";
		}

		if (!"".equals(attrs))
			return attrs;
		else
			return null;
	}

	/**
	 * Maps each report attribute through the XHTML tables and skips those with no XHTML name. When
	 * sc is given, a styleID attribute also pulls in the attributes of every style whose id equals
	 * its value. Those are added after the element's own mapped attributes that came before it.
	 */
	private void applyAttributes(Element e, ReportElement r, Styles sc) {
		for (ReportAttribute attr : r.getAttributes()) {
			String name = XHTML.getAttributeName(attr.getLocalName());

			if (name != null) {
				String value = XHTML.getAttributeValue(attr.getLocalName(), attr
						.getValue());
				e.addAttribute(name, value);
			}

			if (sc != null && "styleID".equals(attr.getLocalName())) {
				for (ReportElement style : sc.getContents()) {
					if (attr.getValue().equals(style.getAttributeValue("id")))
						copyAttributes(e, style);
				}
			}
		}
	}

	/**
	 * Same mapping as applyAttributes but with no styleID lookup, so copying a style never chases
	 * further style references.
	 */
	private void copyAttributes(Element e, ReportElement r) {
		for (ReportAttribute attr : r.getAttributes()) {
			String name = XHTML.getAttributeName(attr.getLocalName());

			if (name != null) {
				String value = XHTML.getAttributeValue(attr.getLocalName(), attr
						.getValue());
				e.addAttribute(name, value);
			}
		}
	}

	/**
	 * Builds r's CSS on a scratch child and appends it to parent's style. The finally block
	 * removes the scratch child, so it never stays in the output even if the mapping throws.
	 */
	private void mergeElementStyle(Element parent, ReportElement r) {
		Element element = parent.addElement("TEMP");

		try {
			applyAttributes(element, r, null);
			appendStyle(parent, attributesToString(element));
		} finally {
			parent.remove(element);
		}
	}

	/**
	 * Uses a detached scratch element, so no document is touched. Returns the CSS string, or null
	 * when r has no mappable attributes.
	 */
	private String reportElementToStyle(ReportElement r) {
		Element element = DocumentFactory.getInstance()
				.createElement("TEMP");

		applyAttributes(element, r, null);
		return attributesToString(element);
	}

	/**
	 * Appends to any existing style with a ";" separator, e.g. "color:red" plus "padding:0" gives
	 * "color:red;padding:0". A null style leaves the element unchanged.
	 */
	private void appendStyle(Element element, String style) {
		if (style == null)
			return;
		String origin = element.attributeValue("style");

		if (origin != null)
			style = origin + ";" + style;

		element.addAttribute("style", style);
	}

	/**
	 * Adds an img child with the given src to parent. Parent's own container gets zero padding and
	 * top alignment so the image starts at its top-left corner.
	 */
	private void addBackgroundImage(Element parent, String file) {

		Element para = parent.addElement(XHTML.XHTML_IMAGE);

		if (parent.getParent() != null) {
			appendStyle(parent.getParent(), "padding:0");
			parent.getParent().addAttribute("valign", "top");
		}// 上级元素加上valign属性

		para.addAttribute("src", file);
		if ("false".equals(autoHeight)) {// TODO 设置图片大小
		}
	}

	/**
	 * Runs XHTML.init on every construction, before any method here uses the XHTML name and value
	 * tables.
	 */
	public XHTMLConvertor() {
		XHTML.init();
	}

	/**
	 * @see Convertor#getType()
	 */
	public String getType() {
		return "xhtml";
	}

	/**
	 * @see Convertor#addBlock(Element)
	 */
	public Element addBlock(Element parent) {
		// Like the other page-structure hooks here, returns parent unchanged, so anything the
		// caller adds beneath it goes straight into parent.
		return parent;
	}

	/**
	 * @see Convertor#addConditionalPageMasterReference(Element)
	 */
	public Element addConditionalPageMasterReference(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#addFlow(Element)
	 */
	public Element addFlow(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#addLayoutMasterSet(Element)
	 */
	public Element addLayoutMasterSet(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#addPageSequence(Element)
	 */
	public Element addPageSequence(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#addPageSequenceMaster(Element)
	 */
	public Element addPageSequenceMaster(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#addRegionAfter(Element, LayoutRegion)
	 */
	public Element addRegionAfter(Element parent, LayoutRegion region) {
		return parent;
	}

	/**
	 * @see Convertor#addRegionBefore(Element, LayoutRegion)
	 */
	public Element addRegionBefore(Element parent, LayoutRegion region) {
		return parent;
	}

	/**
	 * @see Convertor#addRegionBody(Element, LayoutRegion)
	 */
	public Element addRegionBody(Element parent, LayoutRegion region) {
		return parent;
	}

	/**
	 * @see Convertor#addRegionEnd(Element, LayoutRegion)
	 */
	public Element addRegionEnd(Element parent, LayoutRegion region) {
		return parent;
	}

	/**
	 * @see Convertor#addRegionStart(Element, LayoutRegion)
	 */
	public Element addRegionStart(Element parent, LayoutRegion region) {
		return parent;
	}

	/**
	 * @see Convertor#addRepeatablePageMasterAlternatives(Element)
	 */
	public Element addRepeatablePageMasterAlternatives(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#addRoot(Document)
	 */
	public Element addRoot(Document document) {
		// The root is the only element this class creates directly on the Document.
		return document.addElement(XHTML.XHTML_ROOT);
	}

	/**
	 * @see Convertor#addSimplePageMaster(Element, Layout)
	 */
	public Element addSimplePageMaster(Element parent, Layout layout) {
		return parent;
	}

	/**
	 * @see Convertor#addStyles(Element)
	 */
	public Element addStyles(Element parent) {
		Element element = parent.addElement(XHTML.XHTML_STYLE);
		element.addAttribute("type", "text/css");
		// Resets the prefix on each call, e.g. a clock value of 4096 ms gives "r1000". Cells only
		// match rules written after the same addStyles call.
		this.classPrefix = "r" + Long.toHexString(System.currentTimeMillis());
		return element;
	}

	/**
	 * @see Convertor#addStyle(Element, Style)
	 */
	public Element addStyle(Element parent, Style style) {
		// Writes ".<prefix><id>{css} ", e.g. prefix r1000, id 3 and css "color:red" give
		// ".r10003{color:red} ". A style with no mappable attributes yields an empty rule body. sc
		// is null here, so nested styleIDs are not followed.
		String css = reportElementToStyle(style);
		parent.addText(String.format(".%s%s{%s} ", this.classPrefix, style.getAttributeValue("id"),
				css == null ? "" : css));
		return parent;
	}

	/**
	 * @see Convertor#addTable(Element, Table)
	 */
	public Element addTable(Element parent, Table table) {
		Element element = parent.addElement(XHTML.XHTML_TABLE);
		
		// The background attribute is copied only when it is non-empty.
		String image = table.getAttributeValue("background", "");
		if (!"".equals(image)) {
			// 用一个背景图.
			element.addAttribute("background", image);
		}// 插入背景图

		String autoWidth = table.getAttributeValue("autoWidth", "");
		element.addAttribute("autoWidth", autoWidth);

		// Width and height default to "1" and get "px" appended, so a width of 600 becomes
		// "width:600px". Only when autoWidth is not "true" is table-layout:fixed added, which
		// keeps columns at their given widths.
		String width = table.getAttributeValue("width", "1") + "px";
		String height = table.getAttributeValue("height", "1") + "px";
		if ("true".equals(autoWidth)) {
			// 表格宽度为自动
			appendStyle(element, "width:" + width + ";" + "height:" + height + ";border-collapse:collapse;");
		} else {
			appendStyle(element, "width:" + width + ";" + "height:" + height + ";border-collapse:collapse;table-layout:fixed;");
		}

		// Stored both in fields and as attributes. addTableRow reads the attributes back from this
		// element, and a missing report attribute yields "".
		this.autoHeight = table.getAttributeValue("autoHeight", "");
		element.addAttribute("autoHeight", autoHeight);
		this.defaultHeight = table.getAttributeValue("defaultHeight","");
		element.addAttribute("defaultHeight", this.defaultHeight);

		// 默认的单元格间距
		element.addAttribute("cellspacing", "0");
		element.addAttribute("cellpadding", "2px");// padding

		// The table's own report attributes are appended to the style after the fixed width,
		// height and collapse settings.
		if (table != null)
			mergeElementStyle(element, table);

		return element;
	}

	/**
	 * @see Convertor#addTableBody(Element)
	 */
	public Element addTableBody(Element parent) {
		return parent.addElement(XHTML.XHTML_TABLE_BODY);
	}

	/**
	 * @see Convertor#addTableHeader(Element)
	 */
	public Element addTableHeader(Element table) {
		// Returns an existing th child if one exists, so repeated calls share one header element.
		if (table.selectSingleNode("./xhtml:th") != null) {
			return (Element) (table.selectSingleNode("./xhtml:th"));
		}

		Element headerParent = DocumentHelper
				.createElement(XHTML.XHTML_TABLE_HEADER);

		// Inserts the new header at tbody's position, placing it before the body in document
		// order.
		int index = table.indexOf(table.selectSingleNode("./xhtml:tbody"));

		table.elements().add(index, headerParent);

		return headerParent;
	}

	/**
	 * @see Convertor#addTableFooter(Element)
	 */
	public Element addTableFooter(Element table) {
		// The footer is appended after whatever the table already holds.
		return table.addElement(XHTML.XHTML_TABLE_FOOTER);
	}

	/**
	 * @see Convertor#addTableCell(Element, TableCell, Styles)
	 */
	public Element addTableCell(Element row, TableCell cell, Styles styles) {
		// A cell's class is the prefix plus its styleID, which matches the rule name emitted by
		// addStyle. In dom4j, addAttribute with a null value removes the attribute, so a cell
		// without nowrap, colspan or rowspan simply lacks them.
		Element element = row.addElement(XHTML.XHTML_TABLE_CELL);

		if (cell != null) {
			String style = cell.getAttributeValue("styleID");

			if (style != null)
				element.addAttribute("class", this.classPrefix + style);

			element.addAttribute("nowrap", cell.getAttributeValue("nowrap"));
			element.addAttribute("colspan", cell.getAttributeValue("colspan"));
			element.addAttribute("rowspan", cell.getAttributeValue("rowspan"));
		}

		return element;
	}

	/**
	 * @see Convertor#setDataType(Element, TableCell)
	 */
	public Element setDataType(Element element, TableCell cell) {
		return element;
	}

	/**
	 * @see Convertor#addTableColumn(Element, String)
	 */
	public Element addTableColumn(Element parent, String width) {

		Element column = parent.addElement(XHTML.XHTML_TABLE_COLUMN);
		// A missing autoWidth counts as "false", and the comparison ignores case, so the column
		// gets the fixed width unless autoWidth is set.
		if (!"true".equalsIgnoreCase(parent.attributeValue("autoWidth","false"))){
			column.addAttribute("width", width);
		}
		return column;
	}

	/**
	 * @see Convertor#addTableRow(Element, String)
	 */
	public Element addTableRow(Element table, String height) {
		Element element = table.addElement(XHTML.XHTML_TABLE_ROW);
		
		// table here is the body or header element, so its parent is the table that carries
		// autoHeight. Without auto height the row takes the given height. Otherwise it takes the
		// table's defaultHeight when present.
		if (!"true".equalsIgnoreCase(table.getParent().attributeValue("autoHeight","false"))){
			element.addAttribute("height", height);
		} else if (table.getParent().attributeValue("defaultHeight")!=null){ // 表高度为自适应时使用defaultHeight
			element.addAttribute("height", table.getParent().attributeValue("defaultHeight"));
		}
		return element;
	}

	/**
	 * @see Convertor#setTableColumnSpan(Element, int)
	 */
	public void setTableColumnSpan(Element cell, int span) {
		// The span is written as a decimal string; setTableRowSpan does the same for rowspan.
		cell.addAttribute("colspan", String.valueOf(span));
	}

	/**
	 * @see Convertor#setTableRowSpan(Element, int)
	 */
	public void setTableRowSpan(Element cell, int span) {

		cell.addAttribute("rowspan", String.valueOf(span));
	}

	/**
	 * @see Convertor#setFont(Element, Style)
	 */
	public Element setFont(Element element, Style style) {
		// Builds CSS from the bold, italic and underline flags, which count only when exactly
		// "true". The whole style attribute is replaced, unlike setBackgroundColor and
		// setFontColor, so calling setFont after them drops their colors.
		if (style == null)
			return element;

		String fontStyle = "";

		if ("true".equals(style.getAttributeValue("bold")))
			fontStyle += "font-weight:bold;";

		if ("true".equals(style.getAttributeValue("italic")))
			fontStyle += "font-style:italic;";

		if ("true".equals(style.getAttributeValue("underline")))
			fontStyle += "text-decoration:underline;";

		element.addAttribute("style", fontStyle);

		return element;
	}

	/**
	 * @see Convertor#setBackground(Element, ReportElement)
	 */
	public Element setBackground(Element element, ReportElement reportElement) {

		// A null or empty background adds no image.
		String backImage = reportElement.getAttributeValue("background");
		if (backImage != null) {
			if (!"".equals(backImage)) {
				addBackgroundImage(element, backImage);
			}
		}

		return element;
	}

	/**
	 * @see Convertor#addStaticContent(Element)
	 */
	public Element addStaticContent(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#addPageNumber(Element)
	 */
	public Element addPageNumber(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#generateDocument(Document)
	 */
	public Document generateDocument(Document from) {
		// The tree is already XHTML, so it is returned as is.
		return from;
	}

	/**
	 * @see Convertor#generateByte(File)
	 */
	public byte[] generateByte(File from) {
		return null;
	}

	/**
	 * @see Convertor#generateByte(Document)
	 */
	public byte[] generateByte(Document from) {
		return null;
	}

	/**
	 * @see Convertor#generateDocument(File)
	 */
	public Document generateDocument(File from) {

		try {
			// Parses the file with SAXReader and passes the tree through. A parse failure is
			// rethrown unchecked with the file's absolute path in the message.
			return this.generateDocument((new SAXReader()).read(from));
		} catch (DocumentException e) {
			throw new RuntimeException(String.format("生成xhtml文件失败，文件名：%s", from
					.getAbsoluteFile()), e);
		}
	}

	/**
	 * @see Convertor#addPageNumberCitation(Element)
	 */
	public Element addPageNumberCitation(Element parent) {
		return parent;
	}

	/**
	 * @see Convertor#setBackgroundColor(Element, String)
	 */
	public void setBackgroundColor(Element cell, String color) {
		String origin = cell.attributeValue("style");
		if (origin == null)
			origin = "";

		// Appends "background:<color>;" to any existing style, e.g. "color:red;" becomes
		// "color:red;background:#fff;".
		cell.addAttribute("style", origin + "background:" + color + ";");
	}

	/**
	 * @see Convertor#setFontColor(Element, String)
	 */
	public void setFontColor(Element cell, String color) {
		String origin = cell.attributeValue("style");
		if (origin == null)
			origin = "";

		// Same appending rule as setBackgroundColor, with the "color" property.
		cell.addAttribute("style", origin + "color:" + color + ";");
	}
	
	public void addHTML(Element parent, String html, String path) {
		// Parses the HTML fragment, resolving against path, and attaches the parsed root element
		// under parent.
		parent.add(HTMLParser.parseHtml(html, path).getRootElement());
	}
	
	public void createImage(Element tableCell, int rowIndex, int columnIndex, String[] rowHeights, String[] columnWidths, int rowSpan, int columnSpan) { 
		Element chart = tableCell.element("report-chart");
		Element slantLine = tableCell.element("report-slant-line");
		Element barcode = tableCell.element("report-barcode");
		
		// Only one placeholder is sized per cell: a chart takes precedence over a slant line, and
		// a slant line over a barcode.
		if (chart != null || slantLine != null || barcode != null) {
			// Sums the spanned row heights and column widths, clamped to the array ends. For
			// example, rowIndex 1, rowSpan 2 and heights {"20","30","40"} give 30+40=70. A span of
			// 0 leaves the size at 0.
			float width = 0, height = 0;
			
			// 计算占用的高度
			for (int i = rowIndex, count = Math.min(rowIndex + rowSpan - 1, rowHeights.length - 1); i <= count; i++) 
				height = height + Float.valueOf(rowHeights[i]);
			
			// 计算占用的宽度
			for (int i = columnIndex, count = Math.min(columnIndex + columnSpan - 1, columnWidths.length - 1); i <= count; i++) 
				width = width + Float.valueOf(columnWidths[i]);

			String chartId = null;
			// An explicit chart id gets the "_rdl" suffix; without one, the hex of the current
			// time and a running number are used.
			if (chart != null) {
				String tmp = chart.attributeValue("id");
				if (tmp == null)
					chartId = Convertor.newImageId();
				else
					chartId = tmp + "_rdl";

				chart.addAttribute("width", String.valueOf(width));
				chart.addAttribute("height", String.valueOf(height));
				chart.addAttribute("id", chartId);
				// Climbs to the root element and records the id there under the attribute "chart".
				// A later chart overwrites it, so the root keeps only the most recent chart id;
				// slant lines and barcodes below work the same way.
				while (chart.getParent() != null)
					chart = chart.getParent();
				chart.addAttribute("chart", chartId);
			} else if (slantLine != null) {
				chartId = Convertor.newImageId();
				
				slantLine.addAttribute("width", String.valueOf(width));
				slantLine.addAttribute("height", String.valueOf(height));
				slantLine.addAttribute("id", chartId);
				while (slantLine.getParent() != null)
					slantLine = slantLine.getParent();
				slantLine.addAttribute("slant-line", chartId);
			} else {
				chartId = Convertor.newImageId();
				
				barcode.addAttribute("width", String.valueOf(width));
				barcode.addAttribute("height", String.valueOf(height));
				barcode.addAttribute("id", chartId);
				while (barcode.getParent() != null)
					barcode = barcode.getParent();
				barcode.addAttribute("barcode", chartId);
			}
		}
	}	
}
