/*
 * Builds an rdl report document from an Excel workbook. The first sheet feeds the model and
 * content, and the whole workbook feeds layout and styles; the file-path overload opens the
 * workbook first. After the content is generated, collapsed cells with a rowspan are copied down
 * into the rows they cover. Each style's right and bottom borders are then pushed onto
 * neighbouring cells as left and top borders through cloned styles with random ids. The
 * cellStyleIds map collects one final style per target cell, and the styles list is re-sorted by
 * id.
 */
package com.callavel.report.xls;

import com.callavel.report.ReportConstants;
import com.callavel.xls.Cell;
import com.callavel.xls.CellBorder;
import com.callavel.xls.CellStyle;
import com.callavel.xls.Workbook;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * 把 excel 文件转换为 rdl 报表
 */
public class XLSTransformer {

	static Logger logger = Logger.getLogger(XLSTransformer.class);
	
	public XLSTransformer() {
	}
	
    /**
     * 转换。
     * @param wb 输入的 excel 工作簿
     * @param dataSourceXML 数据源定义
     * @return
     */
	public static Document transform(Workbook wb, Element dataSourceXML) {
		// Any failure in the steps below is rethrown as a RuntimeException that keeps the cause.
		try {
			Document d = DocumentFactory.getInstance().createDocument();
			Element root = d.addElement(new QName("report", ReportConstants.NS_RDL));
			Element modelElem = root.addElement(new QName("model", ReportConstants.NS_RDL));
			new XLSTransModel().transform(wb.getSheet(0), modelElem, dataSourceXML);
			Element layoutSet = root.addElement(new QName("layout-set", ReportConstants.NS_RDL));
			new XLSTransLayout().transform(wb, layoutSet);
			Element contentSet = root.addElement(new QName("content-set", ReportConstants.NS_RDL));
			
			new XLSTransStyles().transform(wb, contentSet);
			new XLSTransContent().transform(wb.getSheet(0), contentSet, dataSourceXML);
			
			// Merging runs only when some cell is marked collapse='true'; mergeCollapsedCells
			// repeats the same query.
			List<Element> collapseElems = contentSet.selectNodes("//rdl:table-cell[@collapse='true']");
			if (collapseElems.size() > 0)
				mergeCollapsedCells(contentSet);
			
			// Runs last because it looks up the generated table cells by styleID and edits the
			// styles element of contentSet.
			applyStyles(wb, contentSet);
			
			return d;
		} catch (Exception e) {
			throw new RuntimeException("Excel生成报表定义失败", e);
		}
	}

	/**
	 * Replaces each collapsed cell's row span with separate copies, one per covered row; collapsed
	 * cells without a rowspan are left untouched, collapse attribute included.
	 */
	private static void mergeCollapsedCells(Element contentSet) {
		List<Element> collapseElems = contentSet.selectNodes("//rdl:table-cell[@collapse='true']");
		for (Element elem : collapseElems) {
			if (elem.attribute("rowspan") == null)
				continue;
			
			Element table = elem.getParent().getParent();
			
			int rowspan = Integer.valueOf(elem.attributeValue("rowspan"));
			elem.remove(elem.attribute("rowspan"));
			elem.remove(elem.attribute("collapse"));
			int cellIndex = elem.getParent().elements().indexOf(elem);
			// The parent row's id is R followed by the row number, so "R5" gives startRow 5, and
			// the grandparent is taken as the table.
			int startRow = Integer.valueOf(elem.getParent().attributeValue("id").substring(1, elem.getParent().attributeValue("id").length()));
			
			// rowspan 3 in row R5 puts copies into R6 and R7 at the same child index, with ids
			// made from R6 or R7 plus the column attribute. Rows that are not found are skipped,
			// and because rowspan and collapse were removed first, no copy carries them.
			for (int i = 1; i < rowspan; i++) {
				Element targetRow = (Element) table.selectSingleNode("//rdl:table-row[@id='R" + (startRow + i) + "']");
				if (targetRow != null) {
					Element clone = (Element) elem.clone();
					clone.addAttribute("id", "R" + (startRow+i) + clone.attributeValue("column"));
					targetRow.elements().add(cellIndex, clone);
				}
			}
		}
	}

	private static void applyStyles(Workbook wb, Element contentSet) {
		HashMap<String, CellStyle> styles = wb.getStyles();
		HashMap<String, String> cellStyleIds = new HashMap<String, String>();
		
		// Any non-null override-print comment on the first sheet's top-left cell counts, whatever
		// its text. When it is set, border attributes are not written, but new styles are still
		// created.
		boolean isOverridePrint = false;
		Cell tmp = wb.getSheet(0).getCell(0,0);
		if(tmp!=null){
			String overridePrint = tmp.getValueByComment("override-print");
			if(overridePrint!=null)isOverridePrint=true;
		}
		
		CellStyle style;
		// Each workbook style gets a right-border pass and then a bottom-border pass, both writing
		// into cellStyleIds, so a cell that receives both borders ends up with one style holding
		// both.
		for(String id : styles.keySet()) {
			style = styles.get(id);
			
			// Right Border
			applyBorderStyles(contentSet, style, false, cellStyleIds, isOverridePrint);
			// Bottom Border
			applyBorderStyles(contentSet, style, true, cellStyleIds, isOverridePrint);
		}
		
		// 应用
		Element cellElem;
		// Style ids are attached only after all passes, so the styleID queries in
		// applyBorderStyles keep matching the styles the workbook assigned.
		for (String cellId : cellStyleIds.keySet()) {
			cellElem = (Element) contentSet.selectSingleNode("//rdl:table-cell[@id='" + cellId + "']");
			if (cellElem != null) {
				cellElem.addAttribute("styleID", cellStyleIds.get(cellId));
			}
		}
		
		// 重新排序
		sortStyles(contentSet);
	}

	/**
	 * Every style is cloned into an array and removed, the array is sorted, and the clones are
	 * added back in that order.
	 */
	private static void sortStyles(Element contentSet) {
		Element globalStylesElem =  contentSet.element(new QName("styles", ReportConstants.NS_RDL));
		
		Element[] styleElems = new Element[globalStylesElem.elements().size()];
		// 应用後的排序
		int i = 0;
		for (Element elem : (List<Element>)globalStylesElem.elements()) {
			styleElems[i] = (Element) elem.clone();
			globalStylesElem.remove(elem);
			i++;
		}

		sortElementsById(styleElems);
		
		if (styleElems != null && styleElems.length > 0) {
			for (Element e : styleElems) {
				globalStylesElem.add(e);
			}
		}
	}
	
	/**
	 * Bubble sort on the id strings that moves larger ids toward the front, giving descending
	 * string order: "9" comes before "10" because "9" > "10" as strings.
	 */
	private static void sortElementsById(Element[] elems) {
		for (int i = 0; i < elems.length; i++) {
			for (int j = elems.length - 1; j > i; j--) {
				int tmp = elems[j].attributeValue("id").compareTo(elems[j-1].attributeValue("id"));
				if (tmp > 0) {
					Element e = elems[j];
					elems[j] = elems[j-1];
					elems[j-1] = e;
				}
			}
		}
	}
	
	/**
	 * The right border becomes border-left of each cell just to the right, and the bottom border
	 * becomes border-top of each cell just below. Example: R2C3 with rowspan 2 and colspan 2 sends
	 * its right border to R2C5 and R3C5 and its bottom border to R4C3 and R4C4.
	 */
	private static void applyBorderStyles(Element contentSet, CellStyle style, boolean isBottomBorder, HashMap<String, String> cellStyleIds, boolean isOverridePrint) {
		CellBorder border = isBottomBorder ? style.getBottomBorder() : style.getRightBorder();
		if (border != null) {
			
			List<Element> elems = contentSet.selectNodes("//rdl:table-cell[@styleID='"  + style.getId() + "']");
			for (Element elem : elems) {

				// A missing span counts as 1, as does one with R or C after its first character;
				// any other span is parsed as an integer.
				String tmpRowspanstr = elem.attributeValue("rowspan", "1");
				int rowspan = 0;
				if (tmpRowspanstr.indexOf("R") <= 0 && tmpRowspanstr.indexOf("C") <= 0) {
					rowspan = Integer.valueOf(tmpRowspanstr);
				} else {
					rowspan = 1;
				}

				String tmpColspanstr = elem.attributeValue("colspan", "1");
				int colspan = 0;
				if (tmpColspanstr.indexOf("R") <= 0 && tmpColspanstr.indexOf("C") <= 0) {
					colspan = Integer.valueOf(tmpColspanstr);
				} else {
					colspan = 1;
				}
				String cellId = elem.attributeValue("id");
				int row = parseRow(cellId);
				int col = parseColumn(cellId);
				
				if (isBottomBorder) {
					for (int i = 0; i < colspan; i++) {
						String targetCellId = "R" + (row + rowspan) + "C" + (col + i);
						addCellStyle(targetCellId, contentSet, style, cellStyleIds, true, border, isOverridePrint);
					}
				} else {
					for (int i = 0; i < rowspan; i++) {
						String targetCellId = "R" + (row + i) + "C" + (col + colspan);
						addCellStyle(targetCellId, contentSet, style, cellStyleIds, false, border, isOverridePrint);
					}
				}
			}
		}
	}
	
	private static int parseColumn(String cellId) {
		String cstr = cellId.substring(cellId.indexOf("C") + 1, cellId.length());
		return Integer.valueOf(cstr);
	}
	
	/**
	 * Ids have the form R<row>C<column>, so "R12C3" gives row 12 here and column 3 in parseColumn.
	 */
	private static int parseRow(String cellId) {
		String rstr = cellId.substring(cellId.indexOf("R") + 1, cellId.indexOf("C"));
		return Integer.valueOf(rstr);
	}
	
	/**
	 * Builds a new style for the target cell from the style already recorded for it in
	 * cellStyleIds. Failing that, it uses the cell's own styleID style, or starts empty when the
	 * cell has none. The new style gets a random int id and overflow hidden, is added to the
	 * styles element and is recorded in cellStyleIds. Target ids with no matching cell are
	 * ignored.
	 */
	private static void addCellStyle(String targetCellId, Element contentSet, CellStyle style, HashMap<String, String> cellStyleIds, 
			boolean isBottomBorder, CellBorder border, boolean isOverridePrint) {
		// 找到这个单元格的样式
		Element globalStylesElem = contentSet.element(new QName("styles", ReportConstants.NS_RDL));
		String borderAttr = isBottomBorder ? "border-top" : "border-left";
		
		Element tableCellElem = (Element) contentSet.selectSingleNode("//rdl:table-cell[@id='" + targetCellId + "']");
		if (tableCellElem != null) {
			String styleId = tableCellElem.attributeValue("styleID");
			if (styleId != null) {
				Element styleElem = (Element) globalStylesElem.selectSingleNode("//rdl:style[@id='"	+ styleId + "']");
				Element targetStyleElem = (Element) styleElem.clone();
				if (cellStyleIds.get(tableCellElem.attributeValue("id")) != null) {
					targetStyleElem = (Element) globalStylesElem.selectSingleNode("//rdl:style[@id='"	+ cellStyleIds.get(tableCellElem.attributeValue("id")) + "']").clone();
				}
				// Each call creates a new style even when an earlier pass already made one for
				// this cell; the earlier style stays in the list.
				String newStyleId = String.valueOf(new Random().nextInt());
				targetStyleElem.attribute("id").setValue(newStyleId);
				globalStylesElem.add(targetStyleElem);
				if(!isOverridePrint){
					setBorderAttributes(targetStyleElem, borderAttr, border);
				}
				targetStyleElem.addAttribute("overflow", "hidden");
				
				cellStyleIds.put(tableCellElem.attributeValue("id"), newStyleId);
			} else {
				Element styleElem;
				String id = cellStyleIds.get(tableCellElem.attributeValue("id"));
				if ( id != null) {
					styleElem = (Element) globalStylesElem.selectSingleNode("//rdl:style[@id='"	+ id + "']");
					styleElem = (Element) styleElem.clone();
					globalStylesElem.add(styleElem);
				} else {
					styleElem = globalStylesElem.addElement(new QName("style", ReportConstants.NS_RDL));
				}
				String newStyleId = String.valueOf(new Random().nextInt());
				styleElem.addAttribute("id", newStyleId);
				if(!isOverridePrint){
					setBorderAttributes(styleElem, borderAttr, border);
				}
				styleElem.addAttribute("overflow", "hidden");
				
				cellStyleIds.put(tableCellElem.attributeValue("id"), newStyleId);
			}
		}
	}
	
	/**
	 * Width is the weight in px, and a line style without a colour gets #000000.
	 */
	private static void setBorderAttributes(Element targetStyleElem, String borderAttr, CellBorder border) {
		if (border != null) {
			int weight = border.getWeight();
			String style = border.getLineStyle();
			String color = border.getColor();
			
			targetStyleElem.addAttribute(borderAttr + "-width", String.format("%dpx",weight));
			targetStyleElem.addAttribute(borderAttr + "-style", style);
			if (color == null && style != null) {
				color = "#000000";
			}
			targetStyleElem.addAttribute(borderAttr + "-color", color);
		}
	}

	/**
     * 转换。
     * @param xlsFile 输入的 excel 报表文件
     * @param dataSourceXML 数据源定义
     * @return
     */
	public static Document transform(String xlsFile, Element dataSourceXML) {
		// try-with-resources closes the file after the document is built or loading fails;
		// failures are rethrown with the file name.
		try (FileInputStream fin = new FileInputStream(xlsFile)) {
			Workbook wb = new Workbook(fin);
			return transform(wb, dataSourceXML);
		} catch (Exception e) {
			throw new RuntimeException(String.format("Excel生成报表定义失败，文件名：%s", xlsFile), e);
		}
	}
	
}
