package com.callavel.report.convertor;

import com.callavel.common.Constants;
import com.callavel.report.Convertor;
import com.callavel.report.DefaultConfigure;
import com.callavel.report.Layout;
import com.callavel.report.LayoutRegion;
import com.callavel.report.ReportAttribute;
import com.callavel.report.ReportAttributeList;
import com.callavel.report.ReportElement;
import com.callavel.report.Style;
import com.callavel.report.Styles;
import com.callavel.report.Table;
import com.callavel.report.TableCell;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.util.Base64;

/**
 * <p>Excel格式转换器</p>
 *
 */
public class ExcelConvertor implements Convertor {
	static Logger logger = Logger.getLogger(ExcelConvertor.class);
	/**
	 * Maps a spreadsheet XML ss:ID to the POI style made for it; transformStyles fills it and
	 * transformTable and fillCells read it, so styles have to be transformed before any row is
	 * filled.
	 */
	public Map<String, HSSFCellStyle> STYLES = new HashMap<String, HSSFCellStyle>();
	/**
	 * Palette indexes already handed out by findColorIndex, which it consults so that a new custom
	 * colour does not overwrite a slot that is already in use.
	 */
	private List<Short> colorIndexes = new ArrayList<Short>();
	/**
	 * Drawing layer of the sheet being built; toXlsBytes sets it before fillCells anchors
	 * background pictures on it.
	 */
	private HSSFPatriarch patriarch = null;
	/**
	 * Lazily created wrap-text style shared by multi-line cells that have no style of their own;
	 * toXlsBytes resets it for each workbook.
	 */
	private HSSFCellStyle wrapStyle = null;

	public ExcelConvertor() {
		Excel.init();
	}

	public String getType() {
		return "xls";
	}

	/**
	 * Cell content goes into a Data child, which is the element fillCells later reads the value,
	 * ss:Type and background from.
	 */
	public Element addBlock(Element parent) {
		return parent.addElement("Data");
	}


	public Element addConditionalPageMasterReference(Element parent) {
		return parent.addElement("conditional-page-master-reference");
	}

	/**
	 * This hook and the other layout, page-sequence, region, flow and table-section hooks that
	 * return parent unchanged add nothing, so whatever the caller adds next lands directly under
	 * parent.
	 */
	public Element addLayoutMasterSet(Element parent) {
		return parent;
	}

	public Element addPageSequence(Element parent) {
		return parent;
	}

	public Element addPageSequenceMaster(Element parent) {
		Element e = parent.addElement("page-sequence-master");
		e.addAttribute("master-name", "page-sequence-master");
		return e;
	}

	public Element addRegionAfter(Element parent, LayoutRegion value) {
		return parent;
	}

	public Element addRegionBefore(Element parent, LayoutRegion value) {
		return parent;
	}

	public Element addRegionBody(Element parent, LayoutRegion value) {
		return parent;
	}

	public Element addRegionEnd(Element parent, LayoutRegion value) {
		return parent;
	}

	public Element addRegionStart(Element parent, LayoutRegion value) {
		return parent;
	}

	public Element addRepeatablePageMasterAlternatives(Element parent) {
		return parent.addElement("repeatable-page-master-alternatives");
	}

	public Element addRoot(Document parent) {

		// Root element in the spreadsheet namespace, with the o, x, ss and html prefixes declared
		// so that qualified attributes such as ss:StyleID and x:FullColumns added later resolve;
		// the document property and window values written below are fixed constants, not taken
		// from the report.
		Element root = parent.addElement("Workbook", "urn:schemas-microsoft-com:office:spreadsheet");
		root.addNamespace("o", "urn:schemas-microsoft-com:office:office");
		root.addNamespace("x", "urn:schemas-microsoft-com:office:excel");
		root.addNamespace("ss", "urn:schemas-microsoft-com:office:spreadsheet");
		root.addNamespace("html", "http://www.w3.org/TR/REC-html40");

		Element e = root.addElement("DocumentProperties", "urn:schemas-microsoft-com:office:office");
		e.addElement("LastPrinted").addText("2009-02-27T05:22:30Z");
		e.addElement("Created").addText("1996-12-17T01:32:42Z");
		e.addElement("LastSaved").addText("2009-02-20T03:41:38Z");
		e.addElement("Version").addText("11.6360");

		e = root.addElement("OfficeDocumentSettings", "urn:schemas-microsoft-com:office:office");
		e.addElement("RemovePersonalInformation");

		e = root.addElement("ExcelWorkbook", "urn:schemas-microsoft-com:office:excel");
		e.addElement("WindowHeight").addText("8295");
		e.addElement("WindowWidth").addText("13200");
		e.addElement("WindowTopX").addText("0");
		e.addElement("WindowTopY").addText("675");
		e.addElement("Calculation").addText("SemiAutomaticCalculation");
		e.addElement("AcceptLabelsInFormulas");
		e.addElement("ProtectStructure").addText("False");
		e.addElement("ProtectWindows").addText("False");

		return root;
	}

	public Element addSimplePageMaster(Element parent, Layout layout) {
		return parent;
	}

	public Element addTable(Element parent, Table report) {
		// Every table becomes a worksheet named Sheet1, and toXlsBytes converts everything into
		// the first sheet of a new workbook.
		Element root = parent.addElement("Worksheet").addAttribute("ss:Name", "Sheet1");

		Element e = root.addElement("WorksheetOptions", "urn:schemas-microsoft-com:office:excel");
		e.addElement("Unsynced");
		e.addElement("ProtectObjects").addText("False");
		e.addElement("ProtectScenarios").addText("False");

		// The returned Table element is the parent that addTableColumn and addTableRow append
		// Column and Row elements to.
		Element table = root.addElement("Table");
		table.addAttribute("x:FullColumns", "1");
		table.addAttribute("x:FullRows", "1");
		table.addAttribute("ss:DefaultColumnWidth", "54");
		table.addAttribute("ss:DefaultRowHeight", "14.25");
		return table;
	}

	public Element addTableBody(Element parent) {
		return parent;
	}

	public Element addTableHeader(Element parent) {
		return parent;
	}

	public Element addTableFooter(Element parent) {
		return parent;
	}

	public Element addTableCell(Element parent, TableCell report, Styles styles) {
		Element tc = parent.addElement("Cell");
		// Every cell starts with the Default style, so ss:StyleID is present even when the report
		// gives none; setBackgroundColor and setFontColor rely on that attribute existing.
		tc.addAttribute("ss:StyleID", "Default");
		if (report != null) {
			String styleID = report.getAttributeValue("styleID");
			String index = report.getAttributeValue("index");
			if (styleID != null) {
				tc.addAttribute("ss:StyleID", styleID);
			}
			if (index != null) {
				// The XPath matches the Cell element by local name and the attribute by its
				// prefixed name, because attributes are written under their qualified ss: names.
				String xpath = "./*[local-name()='Cell' and @*[name()='ss:Index']='" + index + "']";
				Element cellEl = (Element) parent.selectSingleNode(xpath);
				// When the requested column index is already taken by a sibling cell the index is
				// bumped until free; for example, if cells with ss:Index 3 and 4 exist, a request
				// for 3 ends up as 5.
				while (cellEl != null) {
					index = String.valueOf(Integer.valueOf(index).intValue() + 1);
					xpath = "./*[local-name()='Cell' and @*[name()='ss:Index']='" + index + "']";
					cellEl = (Element) parent.selectSingleNode(xpath);
				}
				tc.addAttribute("ss:Index", index);
			}
		}
		return tc;
	}

	public Element addTableColumn(Element parent, String width) {
		Element e = parent.addElement("Column");
		e.addAttribute("ss:AutoFitWidth", "0");
		// Converts the incoming width by a factor of three quarters, so "72" becomes ss:Width
		// "54.0"; a non-numeric width throws NumberFormatException.
		e.addAttribute("ss:Width", String.valueOf(Double.valueOf(width) * 3.0 / 4.0));
		return e;
	}

	public Element addTableRow(Element parent, String height) {
		Element tr = parent.addElement("Row");
		// The height string is copied as given, and AutoFitHeight 0 keeps it fixed; transformTable
		// later reads it back and multiplies its whole part by 15.
		tr.addAttribute("ss:Height", height);
		tr.addAttribute("ss:AutoFitHeight", "0");
		return tr;
	}

	public void setTableColumnSpan(Element elem, int colspan) {
		// The span count is written unchanged, and fillCells treats ss:MergeAcross n as covering n
		// columns in total, with "1" or a missing value meaning no merge.
		elem.addAttribute("ss:MergeAcross", String.valueOf(colspan));
	}

	public void setTableRowSpan(Element elem, int rowspan) {
		elem.addAttribute("ss:MergeDown", String.valueOf(rowspan));
	}

	public Element setFont(Element target, Style base) {
		return target;
	}

	public Element setBackground(Element target, ReportElement background) {
		// An empty or missing background leaves both elements untouched.
		String res = background.getAttributeValue("background", "");
		if (!"".equals(res)) {
			Element bg = target;
			if (target.getParent() != null) {
				String style = target.getParent().attributeValue("style");
				// Any existing inline style keeps its rules and gets padding removed, so
				// "color:red" becomes "color:red;padding:0".
				style = (style != null) ? style + ";padding:0" : "padding:0";
				target.getParent().addAttribute("style", style);
				target.getParent().addAttribute("valign", "top");
			}
			// fillCells reads a background attribute from a cell's Data element and anchors the
			// image it names over the cell's span.
			bg.addAttribute("background", res);
			bg.addAttribute("width", "100%");
			bg.addAttribute("height", "100%");
		}
		return target;
	}

	public Element addStaticContent(Element parent) {
		return parent;
	}

	public Element addPageNumber(Element parent) {
		return parent;
	}

	public Element addFlow(Element parent) {
		return parent;
	}

	public Element addStyles(Element parent) {
		return parent.addElement("Styles");
	}

	private void applyStyleAttributes(Element parent, ReportAttributeList attributes) {

		// Each child element is created on first use and then reused, so several font attributes
		// end up on one Font element instead of several.
		Element borders = null;
		Element font = null;
		Element interior = null;
		Element numberFormat = null;
		Element alignment = null;

		for (ReportAttribute ra : attributes) {
			if ("id".equalsIgnoreCase(ra.getLocalName())) {
				parent.addAttribute("ss:ID", ra.getValue());
			}
			if ("text-align".equalsIgnoreCase(ra.getLocalName())) {
				alignment = alignment == null ? parent.addElement("Alignment") : alignment;
				alignment.addAttribute("ss:Horizontal", ra.getValue());
			}
			if ("vertical-align".equalsIgnoreCase(ra.getLocalName())) {
				alignment = alignment == null ? parent.addElement("Alignment") : alignment;
				alignment.addAttribute("ss:Vertical", ra.getValue());
			}
			if ("vertical-text".equalsIgnoreCase(ra.getLocalName())) {
				alignment = alignment == null ? parent.addElement("Alignment") : alignment;
				alignment.addAttribute("ss:VerticalText", ra.getValue());
			}
			if ("wrap-text".equalsIgnoreCase(ra.getLocalName())) {
				alignment = alignment == null ? parent.addElement("Alignment") : alignment;
				alignment.addAttribute("ss:WrapText", ra.getValue());
			}
			if ("font-family".equalsIgnoreCase(ra.getLocalName())) {
				font = font == null ? parent.addElement("Font") : font;
				font.addAttribute("ss:FontName", ra.getValue());
			}

			if ("font-size".equalsIgnoreCase(ra.getLocalName())) {
				font = font == null ? parent.addElement("Font") : font;
				font.addAttribute("ss:Size", ra.getValue());
			}

			if ("color".equalsIgnoreCase(ra.getLocalName())) {
				font = font == null ? parent.addElement("Font") : font;
				font.addAttribute("ss:Color", ra.getValue());
			}

			// Underline, italic and bold write fixed values whatever the attribute's value is;
			// transformStyles recognises exactly "Single" and "1".
			if ("underline".equalsIgnoreCase(ra.getLocalName())) {
				font = font == null ? parent.addElement("Font") : font;
				font.addAttribute("ss:Underline", "Single");
			}

			if ("italic".equalsIgnoreCase(ra.getLocalName())) {
				font = font == null ? parent.addElement("Font") : font;
				font.addAttribute("ss:Italic", "1");
			}
			if ("bold".equalsIgnoreCase(ra.getLocalName())) {
				font = font == null ? parent.addElement("Font") : font;
				font.addAttribute("ss:Bold", "1");
			}

			// Background colour goes to Interior ss:Color, and transformStyles applies a solid
			// fill only when ss:Pattern is also present.
			if ("background-color".equalsIgnoreCase(ra.getLocalName())) {
				interior = interior == null ? parent.addElement("Interior") : interior;
				interior.addAttribute("ss:Color", ra.getValue());
			}
			if ("background-pattern".equalsIgnoreCase(ra.getLocalName())) {
				interior = interior == null ? parent.addElement("Interior") : interior;
				interior.addAttribute("ss:Pattern", ra.getValue());
			}
			if ("format".equalsIgnoreCase(ra.getLocalName())) {
				numberFormat = numberFormat == null ? parent.addElement("NumberFormat") : numberFormat;
				numberFormat.addAttribute("ss:Format", ra.getValue());
			}

			// Only top and left border attributes are mapped here; each one goes through
			// addBorder, which shares one Borders element per style.
			if ("border-top-width".equalsIgnoreCase(ra.getLocalName())) {
				borders = addBorder("Top", borders, parent, ra, "ss:Weight");
			}
			if ("border-top-style".equalsIgnoreCase(ra.getLocalName())) {
				borders = addBorder("Top", borders, parent, ra, "ss:LineStyle");
			}
			if ("border-top-color".equalsIgnoreCase(ra.getLocalName())) {
				borders = addBorder("Top", borders, parent, ra, "ss:Color");
			}

			if ("border-left-width".equalsIgnoreCase(ra.getLocalName())) {
				borders = addBorder("Left", borders, parent, ra, "ss:Weight");
			}
			if ("border-left-style".equalsIgnoreCase(ra.getLocalName())) {
				borders = addBorder("Left", borders, parent, ra, "ss:LineStyle");
			}
			if ("border-left-color".equalsIgnoreCase(ra.getLocalName())) {
				borders = addBorder("Left", borders, parent, ra, "ss:Color");
			}
		}

	}

	private Element addBorder(String position, Element borders, Element parent, ReportAttribute ra, String att) {
		// Reuses the style's Borders element and the Border for this side when present, so width,
		// style and colour of one side collect on one Border element.
		borders = borders == null ? parent.addElement("Borders") : borders;
		Element border = (Element) borders
				.selectSingleNode("./*[local-name()='Border' and @*[name()='ss:Position']='" + position + "']");
		border = border == null ? borders.addElement("Border") : border;
		border.addAttribute("ss:Position", position);
		// A pixel suffix is stripped from the value, so "2px" is stored as "2".
		border.addAttribute(att, ra.getValue().replace("px", ""));
		return borders;
	}

	public Element addStyle(Element parent, Style style) {
		Element sr = parent.addElement("Style");
		// The style's report attributes, including its id, become the Style element's ss:ID and
		// its child elements.
		applyStyleAttributes(sr, style.getAttributes());
		return sr;
	}

	public Element setDataType(Element parent, TableCell tc) {
		// Cells without a type attribute are written as String, which fillCells also assumes when
		// ss:Type is absent.
		String type = tc.getAttributeValue("type");
		if (type != null) {
			parent.addAttribute("ss:Type", type);
		} else {
			parent.addAttribute("ss:Type", "String");
		}
		return parent;
	}

	public Document generateDocument(Document document) {
		try {
			Document newDoc = DocumentFactory.getInstance().createDocument();
			// The MIME encoder breaks the base64 text into lines, and the result is placed as the
			// text of root/document in a new document.
			Base64.Encoder bd = Base64.getMimeEncoder();
			byte[] b = toXlsBytes(document);
			String base64String = bd.encodeToString(b);
			newDoc.addElement("root").addElement("document").addText(base64String);
			return newDoc;
		} catch (Exception e) {
			throw new RuntimeException("生成Excel文件失败", e);
		}
	}

	public Document generateDocument(File tmpXML) {
		try {
			// Parses the file with SAXReader and reuses the Document overload, so both entry
			// points produce the same wrapper; parse errors become a RuntimeException.
			Document xml = (new SAXReader()).read(tmpXML);
			return generateDocument(xml);
		} catch (DocumentException e) {
			throw new RuntimeException("生成Excel文件失败", e);
		}
	}

	private byte[] toXlsBytes(Document document) throws Exception {
		long startTime = System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A fresh workbook and sheet are made for every call, and all later steps work on
			// sheet index 0.
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet();
			patriarch = sheet.createDrawingPatriarch();
			// A cell style belongs to the workbook that created it, so the shared wrap style of an
			// earlier conversion must not carry over into this one.
			wrapStyle = null;

			long startTimeTemp = System.currentTimeMillis();
			// Styles are converted before the table because fillCells looks up STYLES by each
			// cell's ss:StyleID.
			transformStyles(wb, document);
			long endTimeTemp = System.currentTimeMillis();
			logger.debug("执行时间：" + (endTimeTemp - startTimeTemp) + "毫秒　transformStyles");

			startTimeTemp = System.currentTimeMillis();
			transformTable(wb, sheet, document);
			endTimeTemp = System.currentTimeMillis();
			logger.debug("执行时间：" + (endTimeTemp - startTimeTemp) + "毫秒　transformTable");

			startTimeTemp = System.currentTimeMillis();
			// Runs after all merges exist, since it walks the sheet's merged regions to copy
			// values and styles into the covered cells.
			fixMergedRegions(wb);
			endTimeTemp = System.currentTimeMillis();
			logger.debug("执行时间：" + (endTimeTemp - startTimeTemp) + "毫秒   fixStyles");

			startTimeTemp = System.currentTimeMillis();
			wb.write(out);
			endTimeTemp = System.currentTimeMillis();
			logger.debug("执行时间：" + (endTimeTemp - startTimeTemp) + "毫秒　wb.write(out)");

			long endTime = System.currentTimeMillis();
			logger.debug("执行时间：" + (endTime - startTime) + "毫秒　转换Excel xml到binary");
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("Excel转换为二进制格式失败", e);
		} finally {
			// Closing a ByteArrayOutputStream has no effect on its buffer, so the bytes returned
			// above remain valid.
			out.close();
		}
	}

	/**
	 * 修复合并单元格样式：把首个单元格的样式和值填入合并区域的每个单元格
	 * @param wb
	 */
	private void fixMergedRegions(HSSFWorkbook wb) {

		HSSFSheet sheet = wb.getSheetAt(0);

		List<MergedRegion> regionList = collectMergedRegions(sheet);
		int num = sheet.getNumMergedRegions();
		for (int i = 0; i < num; i++) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			int firstCol = region.getFirstColumn();
			int lastCol = region.getLastColumn();
			int firstRow = region.getFirstRow();
			int lastRow = region.getLastRow();

			// fillCells creates the cell at a region's top-left corner before adding the merge, so
			// the row and cell found here exist for regions it made.
			HSSFRow row = sheet.getRow(firstRow);
			HSSFCell cell = row.getCell(firstCol);
			HSSFCellStyle cellStyle = cell.getCellStyle();

			// The corner value is turned into rich text whatever its type; a numeric 3 becomes
			// "3.0", and an unhandled type such as blank or formula leaves an empty string.
			HSSFRichTextString richStr = new HSSFRichTextString("");
			int cellType = cell.getCellType();
			try {
				switch (cellType) {
				case Cell.CELL_TYPE_BOOLEAN:// 布尔型
					richStr = new HSSFRichTextString(String.valueOf(cell.getBooleanCellValue()));
					break;
				case Cell.CELL_TYPE_ERROR:// 错误
					richStr = new HSSFRichTextString(String.valueOf(cell.getErrorCellValue()));
					break;
				case Cell.CELL_TYPE_NUMERIC:// 数值和日期
					richStr = new HSSFRichTextString(String.valueOf(cell.getNumericCellValue()));
					break;
				case Cell.CELL_TYPE_STRING:// 字符串
					richStr = cell.getRichStringCellValue();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				logger.warn(String.format("根据单元格类型获取值失败，cellType：%s ，忽略该单元格值", cellType), e);
			}

			for (int r = firstRow; r <= lastRow; r++) {
				for (int c = firstCol; c <= lastCol; c++) {
					// The first cell keeps its own value and type.
					if (r == firstRow && c == firstCol)
						continue;
					HSSFRow rowTmp = sheet.getRow(r);
					rowTmp = rowTmp == null ? sheet.createRow(r) : rowTmp;
					// createCell replaces any cell already at that position, so earlier content
					// inside the region is overwritten by the corner's style and text.
					HSSFCell cellTemp = rowTmp.createCell(c);
					cellTemp.setCellStyle(cellStyle);
					cellTemp.setCellValue(richStr);
				}
			}
		}
	}

	/**
	 * 收集所有的单元格合并信息
	 */
	private List<MergedRegion> collectMergedRegions(HSSFSheet sheet) {
		// Copies the four bounds of every merged region on the sheet, in the sheet's order.
		List<MergedRegion> regionList = new ArrayList<MergedRegion>();
		int num = sheet.getNumMergedRegions();
		for (int i = 0; i < num; i++) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			regionList.add(new MergedRegion(region.getFirstRow(), region.getLastRow(), region.getFirstColumn(), region.getLastColumn()));
		}
		return regionList;
	}

	private class MergedRegion {

		/**
		 * 起始行
		 */
		int firstRow;
		/**
		 * 结束行
		 */
		int lastRow;
		/**
		 * 起始列
		 */
		int firstColumn;
		/**
		 * 结束列
		 */
		int lastColumn;

		MergedRegion(int firstRow, int lastRow, int firstColumn, int lastColumn) {
			this.firstRow = firstRow;
			this.lastRow = lastRow;
			this.firstColumn = firstColumn;
			this.lastColumn = lastColumn;
		}
	}

	private void transformTable(HSSFWorkbook wb, HSSFSheet sheet, Document document) {

		// Column elements are selected anywhere in the tree in document order and share one
		// position counter, which an ss:Index attribute overrides.
		List<Element> columns = selectNodes("//*[name()='Column']", document.getRootElement());
		int index = 0;
		for (int i = 0; i < columns.size(); i++) {
			Element column = columns.get(i);
			String indexAtt = column.attributeValue("ss:Index");
			String widthAtt = column.attributeValue("ss:Width");
			if (indexAtt != null) {
				index = Integer.valueOf(indexAtt);
			}
			if (widthAtt != null) {
				// Widths are scaled by 256/6 into POI's column-width units, so ss:Width "54"
				// becomes 2304.
				sheet.setColumnWidth(index, Integer.valueOf((int) ((float) Float.valueOf(widthAtt) * 256 / 6)));
			}
			if (indexAtt == null) {
				index++;
			}
		}

		List<Element> rows = selectNodes("//*[name()='Row']", document.getRootElement());
		index = 0;
		for (int i = 0; i < rows.size(); i++) {
			Element row = rows.get(i);
			String indexAtt = row.attributeValue("ss:Index");
			if (indexAtt != null) {
				// ss:Index is one-based in the XML and POI rows are zero-based, so an index of "5"
				// targets row 4; rows without it follow the previous row.
				index = Integer.valueOf(indexAtt) - 1;
			}
			HSSFRow sheetrow = sheet.getRow(index);
			sheetrow = sheetrow == null ? sheet.createRow(index) : sheetrow;

			String heightAtt = row.attributeValue("ss:Height");
			if (heightAtt != null) {
				// Only the whole part of the height counts before scaling by 15, so "14.25"
				// becomes 210 in POI's row-height units of a twentieth of a point.
				sheetrow.setHeight((short) (Float.valueOf(heightAtt).intValue() * 15));
			}
			String styleIDAtt = row.attributeValue("ss:StyleID");
			if (styleIDAtt != null) {
				sheetrow.setRowStyle(STYLES.get(styleIDAtt));
			}

			try {
				// An IOException from one row, such as an unreadable picture, is logged and the
				// next row is still processed.
				fillCells(wb, document, row, sheetrow, index, sheet);
			} catch (IOException e) {
				logger.warn(String.format("读取单元格失败，row：%s ，忽略该行值", i), e);
			}
			index++;
		}
	}

	private void fillCells(HSSFWorkbook wb, Document document, Element row, HSSFRow sheetrow, int rsheetRow, HSSFSheet sheet) throws IOException {
		// Only direct Cell children of this Row are read; index is the zero-based column the next
		// cell goes to.
		List<Element> cells = selectNodes("./*[name()='Cell']", row);
		int index = 0;
		for (int j = 0; j < cells.size(); j++) {
			Element cell = cells.get(j);

			String indexAtt = cell.attributeValue("ss:Index");
			if (indexAtt != null) {
				// An ss:Index never moves the column backwards: with index at 4, ss:Index "3"
				// keeps 4, while ss:Index "7" moves it to 6.
				index = (index > (Integer.valueOf(indexAtt) - 1)) ? index : (Integer.valueOf(indexAtt) - 1);
			}

			HSSFCell sheetCell = sheetrow.createCell(index);

			// A Cell without a Data child makes data null and fails here.
			Element data = cell.element("Data");
			String type = data.attributeValue("ss:Type");
			int dataType = Cell.CELL_TYPE_STRING;

			if (type != null) {
				// The ss:Type text is passed to Excel.getTypeAttributeValue, and the switch below
				// treats its result as a POI cell-type constant.
				dataType = Excel.getTypeAttributeValue("Type", type);
			}

			// The cell type is set before the value so that the setter chosen by the switch below
			// matches it.
			sheetCell.setCellType(dataType);
			String value = data.getText().trim();
			HSSFCellStyle style = STYLES.get(cell.attributeValue("ss:StyleID"));

			switch (dataType) {
			case Cell.CELL_TYPE_BOOLEAN:
				sheetCell.setCellValue(Boolean.valueOf(value));
				break;
			case Cell.CELL_TYPE_ERROR:
				sheetCell.setCellValue(value);
				break;
			case Cell.CELL_TYPE_FORMULA:
				sheetCell.setCellValue(value);
				break;
			case Cell.CELL_TYPE_BLANK:
				// An empty value leaves the blank cell empty, while any other text is parsed as a
				// number and throws when it is not numeric.
				if (!"".equals(value))
					sheetCell.setCellValue(Double.valueOf(value));
				break;
			case Cell.CELL_TYPE_NUMERIC:
				try {
					// Text that is not a number, such as "N/A", is stored as a string instead of
					// failing the row.
					sheetCell.setCellValue(Double.valueOf(value));
				} catch (Exception e) {
					sheetCell.setCellValue(value);
				}
				break;
			case Cell.CELL_TYPE_STRING:
				// Line breaks only show in the cell when its style wraps text, so a multi-line
				// string either gets the shared wrap style or has wrapping turned on in its own
				// style.
				if (value.indexOf("\n") != -1) {
					if (style == null) {
						// One wrapping style serves every unstyled multi-line cell of the workbook.
						if (wrapStyle == null) {
							wrapStyle = wb.createCellStyle();
							wrapStyle.setWrapText(true);
						}
						style = wrapStyle;
						sheetCell.setCellStyle(style);
					} else {
						// This changes the shared POI style, so every cell using the same
						// ss:StyleID wraps as well.
						style.setWrapText(true);
					}
					sheetCell.setCellValue(new HSSFRichTextString(value));
				} else {
					sheetCell.setCellValue(value);
				}
				break;
			default:
				break;
			}
			if (style != null) {
				sheetCell.setCellStyle(style);
			}
			// Missing merge attributes default to "1", which means a single column or row; a merge
			// is added only when either differs from "1".
			String mergeAcross = cell.attributeValue("ss:MergeAcross", "1");
			String mergeDown = cell.attributeValue("ss:MergeDown", "1");
			int rowFirst = rsheetRow;
			int rowLast = rowFirst;
			int colFirst = index;
			int colLast = colFirst;
			if (!"1".equals(mergeAcross) || !"1".equals(mergeDown)) {
				// The value counts the total span, so ss:MergeAcross "3" at column 2 gives columns
				// 2 to 4, and ss:MergeDown "2" on row 5 gives rows 5 and 6.
				colLast = "1".equals(mergeAcross) ? colFirst : ((Integer.valueOf(mergeAcross) - 1) + colFirst);
				rowLast = "1".equals(mergeDown) ? rowFirst : ((Integer.valueOf(mergeDown) - 1) + rowFirst);
				sheet.addMergedRegion(new CellRangeAddress(rowFirst, rowLast, colFirst, colLast));
			}

			// 背景图片
			String background = data.attributeValue("background");
			if (background != null) {
				BufferedImage image;
				// http and https values are fetched over the network; any other value is read as a
				// path under the configured base path plus resources.
				if (background.startsWith("http:") || background.startsWith("https:")) {
					InputStream in = getUrlFileContent(background);
					try {
						image = ImageIO.read(in);
					} finally {
						in.close();
					}
				} else {
					// 相对路径
					String resourcesPath = DefaultConfigure.getInstance().getPath() + Constants.SEPARATOR + "resources";
					String srcXlsResourcePath = resourcesPath + background.replace("/", Constants.SEPARATOR);
					File resourcesDir = new File(resourcesPath).getCanonicalFile();
					File resourceFile = new File(srcXlsResourcePath).getCanonicalFile();
					// Paths are resolved to canonical form first, so any value whose resolved file
					// lies outside the resources directory, for example through "..", is rejected
					// with an IOException.
					if (!resourceFile.getPath().startsWith(resourcesDir.getPath() + File.separator)) {
						throw new IOException(String.format("图片路径不在资源目录内：%s", background));
					}
					image = ImageIO.read(resourceFile);
				}
				int rowSpan = Integer.valueOf(mergeDown);
				int colSpan = Integer.valueOf(mergeAcross);
				// The picture is re-encoded as PNG and stretched over the cell's whole merged
				// span.
				addPicture(wb, patriarch, toPngBytes(image), rsheetRow, rowSpan, index, colSpan, 1);
			}

			if (!"1".equals(mergeAcross)) {
				// The column counter skips the merged columns, so a cell at column 2 with
				// ss:MergeAcross "3" sends the next cell to column 5.
				index += (Integer.valueOf(mergeAcross) - 1);
			}
			index += 1;
		}
	}

	public static InputStream getUrlFileContent(String url) {
		InputStream response = null;
		try {
			URL preUrl = new URL(url);
			URLConnection urlConnection = preUrl.openConnection();
			// Any failure to open or connect becomes a RuntimeException naming the URL; the stream
			// returned is the caller's to close, which fillCells does in a finally block.
			urlConnection.connect();

			response = urlConnection.getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(String.format("根据URL读取流失败，URL：%s", url), e);
		}
		return response;
	}

	/**
	 * 在给定的工作表中，向给定的行、列位置，添加给定的图片。
	 * @param wb 给定的工作簿
	 * @param patriarch 工作表的绘图对象
	 * @param pictureData 填入的图像数据
	 * @param row 开始行
	 * @param rowSpan 行跨度
	 * @param col 开始列
	 * @param colSpan 列跨度
	 */
	private static void addPicture(Workbook wb, HSSFPatriarch patriarch, byte[] pictureData, int row, int rowSpan, int col, int colSpan,
			int png_format) {

		// The anchor runs from the top-left corner of the first cell to the far corner of the
		// last, since 1023 and 255 are HSSF's largest in-cell offsets; for row 3, rowSpan 2, col
		// 1, colSpan 3 it covers rows 3 to 4 and columns 1 to 3.
		HSSFClientAnchor ch = new HSSFClientAnchor(0, 0, 1023, 255, (short) col, row, (short) ((short) col + colSpan - 1), row + rowSpan - 1);
		ch.setAnchorType(2);

		// A png_format of 1 registers the data as PNG, and any other value registers it as JPEG.
		patriarch.createPicture(ch, wb.addPicture(pictureData, png_format == 1 ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG));
	}

	/**
	 * 把图片读到字节数组中。
	 * @return a byte array of png file.
	 */
	private static byte[] toPngBytes(BufferedImage image) {
		ByteArrayOutputStream outPngStream;
		try {
			outPngStream = new ByteArrayOutputStream();
			// Writes the image as PNG into memory; a failure from ImageIO becomes a
			// RuntimeException.
			ImageIO.write(image, "PNG", outPngStream);
			return outPngStream.toByteArray(); // 读取内存中二进制PNG图片文件数据。

		} catch (Exception e) {
			throw new RuntimeException("读取图片失败", e);
		}
	}

	private void transformStyles(HSSFWorkbook wb, Document document) {
		List<Element> styles = selectNodes("//*[name()='Style']", document.getRootElement());
		// Collects the ss:StyleID of every cell in the tree so that styles no cell refers to get
		// no entry in STYLES.
		List<Element> cells = selectNodes("//*[name()='Cell']", document.getRootElement());
		List<String> cellIDs = new ArrayList<String>();
		for (int i = 0; i < cells.size(); i++) {
			Element cell = cells.get(i);
			cellIDs.add(cell.attributeValue("ss:StyleID"));
		}
		for (int i = 0; i < styles.size(); i++) {
			Element style = styles.get(i);
			// The POI style is created in the workbook before the referenced-style check, so
			// skipped styles still add an unused style to it.
			HSSFCellStyle styleCell = wb.createCellStyle();
			String id = style.attributeValue("ss:ID");
			if (!cellIDs.contains(id)) {
				continue;
			}
			STYLES.put(id, styleCell);

			Element alignment = style.element("Alignment");
			if (alignment != null) {
				String horizontal = alignment.attributeValue("ss:Horizontal");
				if (horizontal != null) {
					styleCell.setAlignment(Excel.getAttributeValue("Alignment", horizontal));
				}
				String vAlignment = alignment.attributeValue("ss:Vertical");
				if (vAlignment != null) {
					styleCell.setVerticalAlignment(Excel.getAttributeValue("VAlignment", vAlignment));
				}

				// Vertical text and explicit wrap text are both turned into wrapping, whatever the
				// attribute's value is.
				if (alignment.attributeValue("ss:VerticalText") != null) {
					styleCell.setWrapText(true);
				}
				if (alignment.attributeValue("ss:WrapText") != null) {
					styleCell.setWrapText(true);
				}
			}

			Element font = style.element("Font");
			if (font != null) {
				HSSFFont hssfFont = wb.createFont();
				styleCell.setFont(hssfFont);

				String face = font.attributeValue("ss:FontName");
				if (face != null) {
					hssfFont.setFontName(face);
				}
				String size = font.attributeValue("ss:Size");
				if (size != null) {
					// Size units are stripped and the number truncated to whole points, so
					// "10.5pt" becomes 10; a font without a size gets 10.
					size = size.replace("pt", "").replace("px", "");
					hssfFont.setFontHeightInPoints((short) (float) Float.valueOf(size));
				} else {
					hssfFont.setFontHeightInPoints((short) 10);
				}

				String color = font.attributeValue("ss:Color");
				if (color != null) {
					hssfFont.setColor(findColorIndex(color, wb));
				}
				if ("1".equals(font.attributeValue("ss:Bold"))) {
					hssfFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
				}
				if ("1".equals(font.attributeValue("ss:Italic"))) {
					hssfFont.setItalic(true);
				}
				if ("Single".equals(font.attributeValue("ss:Underline"))) {
					hssfFont.setUnderline(HSSFFont.U_SINGLE);
				}
				// The Default style's font settings are also copied onto the workbook's font 0, so
				// cells without their own font match Default.
				if ("Default".equalsIgnoreCase(style.attributeValue("ss:ID"))) {
					Font defaultFont = wb.getFontAt((short) 0);
					defaultFont.setBoldweight(hssfFont.getBoldweight());
					defaultFont.setCharSet(hssfFont.getCharSet());
					defaultFont.setColor(hssfFont.getColor());
					defaultFont.setItalic(hssfFont.getItalic());
					defaultFont.setUnderline(hssfFont.getUnderline());
					defaultFont.setFontName(hssfFont.getFontName());
					defaultFont.setFontHeightInPoints(hssfFont.getFontHeightInPoints());
				}
			}

			Element interior = style.element("Interior");
			if (interior != null) {
				String color = interior.attributeValue("ss:Color");
				if (color != null) {
					styleCell.setFillForegroundColor(findColorIndex(color, wb));
				}
				// Any ss:Pattern value gives a solid fill, which the foreground colour set above
				// needs in order to show.
				if (interior.attributeValue("ss:Pattern") != null) {
					styleCell.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
				}
			}

			Element numberFormat = style.element("NumberFormat");
			if (numberFormat != null) {
				String format = numberFormat.attributeValue("ss:Format");
				if (format != null) {
					// The format string is registered with the workbook's data formats, and the
					// returned index is stored on the style.
					DataFormat dataFormat = wb.createDataFormat();
					styleCell.setDataFormat(dataFormat.getFormat(format));
				}
			}

			// Borders/Border @ss:Position 值：Bottom, Left, Right, Top
			Element borders = style.element("Borders");
			if (borders != null) {
				for (Element border : selectNodes("./*[name()='Border']", borders)) {
					String position = border.attributeValue("ss:Position");
					String color = border.attributeValue("ss:Color");
					String weight = border.attributeValue("ss:Weight");
					if ("Top".equalsIgnoreCase(position)) {
						if (color != null) {
							styleCell.setTopBorderColor(findColorIndex(color, wb));
						}
						// The weight is mapped through Excel.getAttributeValue with the Border
						// category, which is called even when the Border has no ss:Weight.
						styleCell.setBorderTop(Excel.getAttributeValue("Border", weight));
					} else if ("Bottom".equalsIgnoreCase(position)) {
						if (color != null) {
							styleCell.setBottomBorderColor(findColorIndex(color, wb));
						}
						styleCell.setBorderBottom(Excel.getAttributeValue("Border", weight));
					} else if ("Left".equalsIgnoreCase(position)) {
						if (color != null) {
							styleCell.setLeftBorderColor(findColorIndex(color, wb));
						}
						styleCell.setBorderLeft(Excel.getAttributeValue("Border", weight));
					} else if ("Right".equalsIgnoreCase(position)) {
						if (color != null) {
							styleCell.setRightBorderColor(findColorIndex(color, wb));
						}
						styleCell.setBorderRight(Excel.getAttributeValue("Border", weight));
					}

				}

			}
		}
	}

	private short findColorIndex(String color, HSSFWorkbook wb) {
		// Looks for an existing palette entry with exactly this RGB; when none is found, a slot is
		// taken from 56 downward, skipping slots already listed in colorIndexes, and overwritten
		// with the colour.
		Color c = parseColor(color, wb);
		HSSFColor hc = wb.getCustomPalette().findColor((byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue());
		if (hc == null) {
			short colorIndex = 56;
			while (colorIndexes.indexOf(colorIndex) >= 0) {
				colorIndex--;
			}
			wb.getCustomPalette().setColorAtIndex(colorIndex, (byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue());
			colorIndexes.add(colorIndex);
			return colorIndex;
		}
		short colorIndex = hc.getIndex();
		// A colour found in the palette is also recorded, so a later new colour will not claim its
		// slot.
		if (colorIndexes.indexOf(colorIndex) < 0) {
			colorIndexes.add(colorIndex);
		}
		return colorIndex;
	}

	private Color parseColor(String color, HSSFWorkbook wb) {
		// Expects "#RRGGBB" and reads the three hex pairs after the hash, so "#FF8000" gives red
		// 255, green 128 and blue 0; a shorter or non-hex string throws.
		return new Color(Integer.parseInt(color.substring(1, 3), 16), Integer.parseInt(color.substring(3, 5), 16), Integer.parseInt(color.substring(5,
				7), 16));
	}

	public List<Element> selectNodes(String xpath, Element element) {
		// dom4j's XPath result is cast unchecked, so an expression that matches non-element nodes
		// fails when an item is used as an Element.
		return (List<Element>) element.selectNodes(xpath);
	}

	public Element selectSingleNode(String expression, Element element) {
		// Returns the first match in document order, or null when nothing matches.
		List<Element> elements = selectNodes(expression, element);
		if (elements != null && !elements.isEmpty()) {
			return elements.get(0);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.callavel.report.Convertor#addPageNumberCitation(org.dom4j.Element
	 * )
	 */
	public Element addPageNumberCitation(Element parent) {
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.callavel.report.Convertor#setBackgroundColor(org.dom4j.Element,
	 * java.lang.String)
	 */
	public void setBackgroundColor(Element td, String color) {
		// td's parent carries the ss:StyleID; its current style is cloned so that other cells
		// sharing that style keep their old colour.
		String styleID = td.getParent().attributeValue("ss:StyleID");
		String newStyleID = String.valueOf(new Random().nextInt());
		Element oldStyle = (Element) td.getDocument().selectSingleNode(".//*[local-name()='Style' and @*[name()='ss:ID']='" + styleID + "']");
		Element newStyle = (Element) oldStyle.clone();

		oldStyle.getParent().add(newStyle);

		newStyle.addAttribute("ss:ID", newStyleID);

		Element interior = (Element) newStyle.selectSingleNode(".//*[local-name()='Interior']");
		// A newly added Interior also gets Pattern Solid, because transformStyles fills the
		// background only when a pattern is present.
		if (interior == null) {
			interior = newStyle.addElement("Interior");
			interior.addAttribute("ss:Pattern", "Solid");
		}
		Attribute att = interior.attribute("ss:Color");
		if (att == null) {
			interior.addAttribute("ss:Color", color);
		} else {
			att.setValue(color);
		}
		// The parent is repointed to the clone's random ID; addTableCell always writes ss:StyleID,
		// so the attribute exists on cells it built.
		td.getParent().attribute("ss:StyleID").setText(newStyleID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.callavel.report.Convertor#setFontColor(org.dom4j.Element,
	 * java.lang.String)
	 */
	public void setFontColor(Element td, String color) {
		// Works like setBackgroundColor but edits or adds the Font colour of a cloned style
		// instead of the Interior.
		String styleID = td.getParent().attributeValue("ss:StyleID");
		String newStyleID = String.valueOf(new Random().nextInt());
		Element oldStyle = (Element) td.getDocument().selectSingleNode(".//*[local-name()='Style' and @*[name()='ss:ID']='" + styleID + "']");
		Element newStyle = (Element) oldStyle.clone();

		oldStyle.getParent().add(newStyle);

		newStyle.addAttribute("ss:ID", newStyleID);

		Element font = (Element) newStyle.selectSingleNode(".//*[local-name()='Font']");
		if (font == null) {
			font = newStyle.addElement("Font");
		}
		Attribute att = font.attribute("ss:Color");
		if (att == null) {
			font.addAttribute("ss:Color", color);
		} else {
			att.setValue(color);
		}
		td.getParent().attribute("ss:StyleID").setText(newStyleID);

	}

	public void addHTML(Element el, String html, String basePath) {

	}

	public byte[] generateByte(Document document) {
		try {
			// Same conversion as generateDocument but returns the raw .xls bytes, with failures
			// wrapped in a RuntimeException.
			return toXlsBytes(document);
		} catch (Exception e) {
			throw new RuntimeException("生成xls文件失败", e);
		}
	}

	public byte[] generateByte(File tmpXML) {
		return null;
	}

	public void createImage(Element cell, int row, int column, String[] rowHeights, String[] columnWidths, int rowSpan, int colSpan) {
		Element data = cell.element("Data");
		if (data != null) {
			Element chart = data.element("report-chart");
			Element slantLine = data.element("report-slant-line");
			Element barcode = data.element("report-barcode");
			// Only a chart, slant line or barcode inside the cell's Data is sized; when several
			// are present, the chart wins, then the slant line, then the barcode.
			if ((chart != null) || (slantLine != null) || (barcode != null)) {
				float width = 0f;
				float height = 0f;
				// The span is clipped to the arrays' bounds, so with heights ["20","30","25"], row
				// 1 and rowSpan 5 the rows summed are 1 to 2, giving 55.
				int endRow = Math.min(row + rowSpan - 1, rowHeights.length - 1);
				for (int i = row; i <= endRow; i++) {
					height += Float.valueOf(rowHeights[i]);
				}
				int endCol = Math.min(column + colSpan - 1, columnWidths.length - 1);
				for (int i = column; i <= endCol; i++) {
					width += Float.valueOf(columnWidths[i]);
				}
				if (chart != null) {
					String id = chart.attributeValue("id");
					// A chart with its own id gets "_rdl" appended, and one without an id gets a
					// new id from Convertor.newImageId.
					id = (id == null) ? Convertor.newImageId() : (id + "_rdl");
					chart.addAttribute("width", String.valueOf(width));
					chart.addAttribute("height", String.valueOf(height));
					chart.addAttribute("id", id);
					// Climbs to the top element and records the id there under chart, slant-line
					// or barcode; a later image of the same kind overwrites that attribute.
					while (chart.getParent() != null) {
						chart = chart.getParent();
					}
					chart.addAttribute("chart", id);
				} else if (slantLine != null) {
					String id = Convertor.newImageId();
					slantLine.addAttribute("width", String.valueOf(width));
					slantLine.addAttribute("height", String.valueOf(height));
					slantLine.addAttribute("id", id);
					while (slantLine.getParent() != null) {
						slantLine = slantLine.getParent();
					}
					slantLine.addAttribute("slant-line", id);
				} else if (barcode != null) {
					String id = Convertor.newImageId();
					barcode.addAttribute("width", String.valueOf(width));
					barcode.addAttribute("height", String.valueOf(height));
					barcode.addAttribute("id", id);
					while (barcode.getParent() != null) {
						barcode = barcode.getParent();
					}
					barcode.addAttribute("barcode", id);
				}
			}
		}

	}

}
