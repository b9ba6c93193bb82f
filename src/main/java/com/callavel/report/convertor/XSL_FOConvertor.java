/*
 * Builds an XSL-FO document as a dom4j tree: a report renderer calls the add and set methods to
 * create page masters, regions, tables, rows, cells and blocks, and each method returns the
 * element it made or changed so later calls can nest under it. Report attributes become FO
 * attributes through the XSL_FO name and value mapping in copyStyleAttributes. Cell styles are
 * built once per style id and kept for the life of the instance. HTML fragments are turned into FO
 * by an XSLT stylesheet and grafted in. Charts, slant lines and barcodes are sized from the row
 * and column sizes they span.
 */
package com.callavel.report.convertor;

import com.callavel.common.Constants;
import com.callavel.common.HTMLParser;
import com.callavel.report.Convertor;
import com.callavel.report.DefaultConfigure;
import com.callavel.report.Layout;
import com.callavel.report.LayoutRegion;
import com.callavel.report.ReportAttribute;
import com.callavel.report.ReportElement;
import com.callavel.report.Style;
import com.callavel.report.Styles;
import com.callavel.report.Table;
import com.callavel.report.TableCell;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;

/**
 * XSL-FO 转换程序
 *
 */
public class XSL_FOConvertor implements Convertor {
	/**
	 * Cache of converted cell styles keyed by style id, filled lazily by applyStyle and never
	 * cleared, so one instance reuses a style's FO attributes across every table it builds.
	 */
	private HashMap<String, Element> styleElements = new HashMap<String, Element>();
	/**
	 * Holds the autoHeight value of the most recent table passed to addTable, or an empty string
	 * when that table has no such attribute; "false" only until the first table is added.
	 */
	private String autoHeightFlag = "false";

	/**
	 * Looks up the cell's style id (default "Default") in the cache. On a miss it scans every
	 * style and converts each one whose id matches; with duplicate ids the last match ends up
	 * cached. An id with no matching style caches nothing, so the scan repeats for every such cell
	 * and the cell gets no style attributes.
	 */
	private void applyStyle(Element element, TableCell tableCell, Styles styles) {
		String styleId = tableCell.getAttributeValue("styleID", "Default");
		if (styleId != null) {
			Element e = styleElements.get(styleId);
			if (e == null) {
				for (ReportElement sub : styles.getContents()) {
					if (styleId.equals(sub.getAttributeValue("id"))) {
						e = DocumentFactory.getInstance().createElement(styleId);
						copyStyleAttributes(e, sub);
						styleElements.put(styleId, e);
					}
				}
			}
			if (e != null) {
				// Copies the cached style's attributes onto the cell element rather than sharing
				// the cached element.
				element.appendAttributes(e);
			}
		}
	}

	/**
	 * Names with no FO mapping (null from getAttributeName) are skipped. Later attributes that map
	 * to the same FO name replace earlier ones on the destination.
	 */
	private void copyStyleAttributes(Element destination, ReportElement source) {
		for (ReportAttribute ra : source.getAttributes()) {
			String foAttr = XSL_FO.getAttributeName(ra.getLocalName());
			if (foAttr != null) {
				String value = XSL_FO.getAttributeValue(ra.getLocalName(), ra.getValue());
				if ("display-align".equals(foAttr)) {
					// The test uses the raw report value, so "Middle" or "MIDDLE" also becomes
					// display-align="center", replacing whatever the value mapping returned.
					if ("middle".equalsIgnoreCase(ra.getValue())) {
						value = "center";
					}
				}
				destination.addAttribute(foAttr, value);
			}
		}
	}

	protected String getConfigFileName() {
		// A backslash separator means Windows, which gets fop.xconf. Every other separator gets
		// fop_linux.xconf.
		if ("\\".equals(Constants.SEPARATOR)) {
			return "fop.xconf";
		} else {
			return "fop_linux.xconf";
		}
	}

	static Logger logger = Logger.getLogger(XSL_FOConvertor.class);

	/**
	 * XSL_FO.init runs in the constructor, before any method here looks up names or values through
	 * XSL_FO.
	 */
	public XSL_FOConvertor() {
		XSL_FO.init();
	}

	public Element addBlock(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_BLOCK);
	}

	public Element addConditionalPageMasterReference(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_CONDITIONAL_PAGE_MASTER_REFERENCE);
	}

	public Element addFlow(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_FLOW);
	}

	public Element addLayoutMasterSet(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_LAYOUT_MASTER_SET);
	}

	public Element addPageSequence(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_PAGE_SEQUENCE);
	}

	public Element addPageSequenceMaster(Element xslFO) {
		// The fixed master-name lets page sequences refer to this master by that exact name.
		Element pageSequenceMaster = xslFO.addElement(XSL_FO.FO_PAGE_SEQUENCE_MASTER);
		pageSequenceMaster.addAttribute("master-name", "page-sequence-master");
		return pageSequenceMaster;
	}

	public Element addRegionAfter(Element xslFO, LayoutRegion layoutRegion) {
		Element e = xslFO.addElement(XSL_FO.FO_REGION_AFTER);
		if (layoutRegion != null) {
			copyStyleAttributes(e, layoutRegion);
		}
		return e;
	}

	public Element addRegionBefore(Element xslFO, LayoutRegion layoutRegion) {
		Element e = xslFO.addElement(XSL_FO.FO_REGION_BEFORE);
		if (layoutRegion != null) {
			copyStyleAttributes(e, layoutRegion);
		}
		return e;
	}

	public Element addRegionBody(Element xslFO, LayoutRegion layoutRegion) {
		Element e = xslFO.addElement(XSL_FO.FO_REGION_BODY);
		if (layoutRegion != null) {
			copyStyleAttributes(e, layoutRegion);
		}
		return e;
	}

	public Element addRegionEnd(Element xslFO, LayoutRegion layoutRegion) {
		Element e = xslFO.addElement(XSL_FO.FO_REGION_END);
		if (layoutRegion != null) {
			copyStyleAttributes(e, layoutRegion);
		}
		return e;
	}

	public Element addRegionStart(Element xslFO, LayoutRegion layoutRegion) {
		Element e = xslFO.addElement(XSL_FO.FO_REGION_START);
		if (layoutRegion != null) {
			copyStyleAttributes(e, layoutRegion);
		}
		return e;
	}

	public Element addRepeatablePageMasterAlternatives(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_REPEATABLE_PAGE_MASTER_ALTERNATIVES);
	}

	public Element addRoot(Document xslFO) {
		return xslFO.addElement(XSL_FO.FO_ROOT);
	}

	public Element addSimplePageMaster(Element xslFO, Layout layout) {
		Element simplePageMaster = xslFO.addElement(XSL_FO.FO_SIMPLE_PAGE_MASTER);
		// The master name comes from the first flag that is true, checked in the order any, first,
		// rest, odd, even. If none is set, the master gets no master-name from here.
		if (layout != null) {
			if (layout.isAny()) {
				simplePageMaster.addAttribute("master-name", "page-any");
			} else if (layout.isFirst()) {
				simplePageMaster.addAttribute("master-name", "page-first");
			} else if (layout.isRest()) {
				simplePageMaster.addAttribute("master-name", "page-rest");
			} else if (layout.isOdd()) {
				simplePageMaster.addAttribute("master-name", "page-odd");
			} else if (layout.isEven()) {
				simplePageMaster.addAttribute("master-name", "page-even");
			}

			copyStyleAttributes(simplePageMaster, layout);// 复制所有属性
			// Orientation and ColCount may arrive through the copied layout attributes. They are
			// removed so they do not end up on the simple page master.
			Attribute orientation = simplePageMaster.attribute("Orientation");
			if (orientation != null) {
				simplePageMaster.remove(orientation);
			}
			Attribute colCount = simplePageMaster.attribute("ColCount");
			if (colCount != null) {
				simplePageMaster.remove(colCount);
			}
		}
		return simplePageMaster;
	}

	public Element addStyles(Element xslFO) {
		return xslFO;
	}

	public Element addStyle(Element xslFO, Style style) {
		return xslFO;
	}

	public Element addTable(Element xslFO, Table table) {
		// Column widths are set per column (see addTableColumn), and the table uses the fixed
		// layout.
		Element tableElement = xslFO.addElement(XSL_FO.FO_TABLE).addAttribute("table-layout", "fixed");

		if (table != null) {
			copyStyleAttributes(tableElement, table);
			autoHeightFlag = table.getAttributeValue("autoHeight", "");
		}
		return tableElement;
	}

	public Element addTableBody(Element xslFO) {
		Element body = xslFO.addElement(XSL_FO.FO_TABLE_BODY);
		body.addAttribute("start-indent", "2px");
		body.addAttribute("end-indent", "2px");
		return body;
	}

	public Element addTableHeader(Element xslFO) {
		// An existing header is reused, so repeated calls return the same element. A new header is
		// inserted at the table-body's index, so the table must already have an fo:table-body
		// child.
		if (xslFO.selectSingleNode("./fo:table-header") != null) {
			return (Element) xslFO.selectSingleNode("./fo:table-header");
		} else {
			Element header = DocumentHelper.createElement(XSL_FO.FO_TABLE_HEADER);
			int body = xslFO.indexOf(xslFO.selectSingleNode("./fo:table-body"));
			xslFO.elements().add(body, header);
			return header;
		}
	}

	/**
	 * Like addTableHeader, the new footer goes directly before the body. Calling addTableHeader
	 * first gives header, footer, body. Calling the footer first and then the header gives footer,
	 * header, body.
	 */
	public Element addTableFooter(Element xslFO) {
		if (xslFO.selectSingleNode("./fo:table-footer") != null) {
			return (Element) xslFO.selectSingleNode("./fo:table-footer");
		} else {
			Element footer = DocumentHelper.createElement(XSL_FO.FO_TABLE_FOOTER);
			int body = xslFO.indexOf(xslFO.selectSingleNode("./fo:table-body"));
			xslFO.elements().add(body, footer);
			return footer;
		}
	}

	public Element addTableCell(Element xslFO, TableCell tableCell, Styles styles) {
		Element e = xslFO.addElement(XSL_FO.FO_TABLE_CELL);
		// overflow="hidden" clips content that does not fit the cell.
		e.addAttribute("overflow", "hidden");
		if (tableCell != null) {
			// A null cell keeps only the overflow attribute. Otherwise the style attributes are
			// added after it.
			applyStyle(e, tableCell, styles);
		}
		return e;
	}

	public Element setDataType(Element xslFO, TableCell tableCell) {
		return xslFO;
	}

	public Element addTableColumn(Element xslFO, String width) {
		Element column = xslFO.addElement(XSL_FO.FO_TABLE_COLUMN);
		column.addAttribute("column-width", width);
		return column;
	}

	public Element addTableRow(Element xslFO, String height) {
		Element row = xslFO.addElement(XSL_FO.FO_TABLE_ROW);
		row.addAttribute("height", height);
		return row;
	}

	public void setTableColumnSpan(Element element, int span) {
		element.addAttribute("number-columns-spanned", String.valueOf(span));
	}

	public void setTableRowSpan(Element element, int span) {
		element.addAttribute("number-rows-spanned", String.valueOf(span));
	}

	public String getType() {
		return "fo";
	}

	public Element setFont(Element element, Style style) {
		if (style == null) {
			return element;
		}
		// For bold text, font-size moves from the parent onto this element. The style's own
		// font-size is used if present, otherwise 12pt. Non-bold text leaves the parent's
		// font-size in place.
		if ("true".equals(style.getAttributeValue("bold"))) {
			Attribute fontSize = element.getParent().attribute("font-size");
			if (fontSize != null) {
				element.getParent().remove(fontSize);
			}
			element.addAttribute("font-weight", "bold");
			String size = style.getAttributeValue("font-size");
			element.addAttribute("font-size", (size != null ? size : "12pt"));
		}
		if ("true".equals(style.getAttributeValue("italic"))) {
			element.addAttribute("font-style", "italic");
		}
		if ("true".equals(style.getAttributeValue("underline"))) {
			element.addAttribute("text-decoration", "underline");
		}
		return element;
	}

	public Element setBackground(Element element, ReportElement reportElement) {
		// An empty background adds nothing. Values starting with "http:" or "https:" are used as is. Other
		// values are joined under the configured path and "resources": for example "/img/a.png" on
		// Windows becomes <path>\resources\img\a.png. A value not starting with "/" is joined
		// without a separator.
		String background = reportElement.getAttributeValue("background", "");
		if (!"".equals(background)) {
			Element externalGraphic = element.addElement(XSL_FO.FO_EXTERNAL_GRAPHIC);
			// The indents are zeroed on the element holding the graphic.
			element.addAttribute("start-indent", "0px");
			element.addAttribute("end-indent", "0px");
			if ("false".equals(autoHeightFlag)) {
				
			}
			DefaultConfigure instance = DefaultConfigure.getInstance();
			if (!background.startsWith("http:") && !background.startsWith("https:")) {
				background = instance.getPath() + Constants.SEPARATOR + "resources" + background.replace("/", Constants.SEPARATOR);
			}
			externalGraphic.addAttribute("src", background);
		}
		return element;
	}

	public Element addStaticContent(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_STATICCONTENT);
	}

	public Element addPageNumber(Element xslFO) {
		return xslFO.addElement(XSL_FO.FO_PAGENUMBER);
	}

	public Document generateDocument(Document xslFO) {
		return xslFO;
	}

	public Document generateDocument(File input) {
		try {
			// Parses the file and passes it to generateDocument(Document), which returns it
			// unchanged. A parse failure is rethrown unchecked with the absolute file name.
			return generateDocument(new SAXReader().read(input));
		} catch (DocumentException e) {
			throw new RuntimeException(String.format("生成xsl-fo文件失败，文件名：%s", input.getAbsoluteFile()), e);
		}
	}

	public byte[] generateByte(File input) {
		return null;
	}

	public byte[] generateByte(Document xslFO) {
		return null;
	}

	public Element addPageNumberCitation(Element xslFO) {
		// Refers to the page of the element whose id is "lastblock", so such an element must exist
		// elsewhere in the output for the citation to resolve.
		return xslFO.addElement(XSL_FO.FO_PAGENUMBERCITATION).addAttribute("ref-id", "lastblock");
	}

	@SuppressWarnings("unchecked")
	public void addHTML(Element xslFO, String html, String basedDir) {
		// Parses the HTML relative to basedDir, converts it to FO, then copies the root's child
		// elements into xslFO. The root element itself is not copied.
		Document doc = HTMLParser.parseHtml(html, basedDir);
		Document result = transformHtmlToFo(doc);
		for (Element e : (List<Element>) result.getRootElement().elements()) {
			// Each child still belongs to the transformed document. dom4j refuses to add a node
			// that already has a parent, so a clone is added instead.
			xslFO.add((Element) e.clone());
		}
	}

	/**
	 * Creates a Saxon factory and re-reads and compiles the xhtml-to-xslfo.xsl resource, found
	 * next to this class, on every call. Any failure, including a missing resource, is rethrown as
	 * one unchecked exception.
	 */
	private Document transformHtmlToFo(Document xhtml) {
		TransformerFactory factory = new TransformerFactoryImpl();
		try {
			URL url = XSL_FOConvertor.class.getResource("xhtml-to-xslfo.xsl");
			SAXReader xmlReader = new SAXReader();
			Document xsl = xmlReader.read(url);
			Templates template = factory.newTemplates(new DocumentSource(xsl));
			final Source source = new DocumentSource(xhtml);
			DocumentResult target = new DocumentResult();
			final Transformer transformer = template.newTransformer();
			transformer.transform(source, target);
			return target.getDocument();
		} catch (Exception e) {
			throw new RuntimeException("HTML生成XSL-FO文件失败", e);
		}
	}

	public void setBackgroundColor(Element element, String background) {
		// Both colour setters write onto the element's parent, not onto the element, so the
		// element must already be attached to a parent.
		element.getParent().addAttribute("background-color", background);
	}

	public void setFontColor(Element element, String color) {
		element.getParent().addAttribute("color", color);
	}

	public void createImage(Element element, int row, int column, String[] rowHeights, String[] columnWidths, int rowSpan, int columnSpan) {
		// Only the first "block" child is examined. If both exist, a chart wins over a slant line,
		// and a slant line wins over a barcode.
		Element block = element.element("block");
		if (block != null) {
			Element chartblock = block.element("report-chart");
			Element slantLineBlock = block.element("report-slant-line");
			Element barCodeBlock = block.element("report-barcode");		
			if(chartblock != null || slantLineBlock != null || barCodeBlock != null){
				float height = 0;
				// Sums the spanned rows' heights, clamped to the array end. For example, row 2,
				// rowSpan 3 and four heights add indices 2 and 3 only. Every entry must parse as a
				// float, or Float.valueOf throws.
				for(int i= row; i<= Math.min((row+rowSpan-1),rowHeights.length-1); i++){
					height += Float.valueOf(rowHeights[i]);
				}
				float width = 0;
				for(int i= column; i<= Math.min((column+columnSpan-1),columnWidths.length-1); i++){
					width += Float.valueOf(columnWidths[i]);
				}
				if(chartblock != null){
					String uid = chartblock.attributeValue("id");
					// A chart with an id gets the "_rdl" suffix. Without an id it uses the current
					// time in hex and a running number.
					if(uid == null){
						uid = Convertor.newImageId();
					}else{
						uid += "_rdl";
					}
					chartblock.addAttribute("width", String.valueOf(width));
					chartblock.addAttribute("height", String.valueOf(height));
					chartblock.addAttribute("id", uid);
					// Climbs to the topmost ancestor and records the id there. Each later image of
					// the same kind replaces this attribute, so the root keeps only the last id.
					while(chartblock.getParent() != null){
						chartblock = chartblock.getParent();
					}
					chartblock.addAttribute("chart", uid);
				}else if(slantLineBlock != null){
					// Slant lines and barcodes always get a fresh id, even if they already have
					// one.
					String uid = Convertor.newImageId();
					slantLineBlock.addAttribute("width", String.valueOf(width));
					slantLineBlock.addAttribute("height", String.valueOf(height));
					slantLineBlock.addAttribute("id", uid);
					while(slantLineBlock.getParent() != null){
						slantLineBlock = slantLineBlock.getParent();
					}
					slantLineBlock.addAttribute("slant-line", uid);
					
				}else if(barCodeBlock != null){
					String uid = Convertor.newImageId();
					barCodeBlock.addAttribute("width", String.valueOf(width));
					barCodeBlock.addAttribute("height", String.valueOf(height));
					barCodeBlock.addAttribute("id", uid);
					while(barCodeBlock.getParent() != null){
						barCodeBlock= barCodeBlock.getParent();
					}
					barCodeBlock.addAttribute("barcode", uid);
				}
			}
		}
		
	}

}
