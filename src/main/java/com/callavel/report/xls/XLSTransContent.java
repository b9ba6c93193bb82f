/*
 * Converts one worksheet of a spreadsheet template into report-definition elements in the NS_RDL
 * namespace. transform first reads sheet-wide settings from the comments on cell A1 and loads
 * field data through XLSTransUtils. It then splits the rows at report-break markers and, for each
 * part, emits a content/table element whose columns and rows come from scanCols and scanRows. Both
 * scans run through scanTable, which finds bands of repeat cells and nests them into repeat
 * elements through addRepeatGroup or addRepeatInfo, emitting each column or row with addTableItem;
 * rows reach addCell, which maps cell comments to attributes and turns expressions into
 * references. Horizontal repeats recorded in colRepeatInfo during the column scan are read by the
 * row scan, so columns must be scanned first, and colRepeatInfo and the size totals are reset for
 * each part.
 */
package com.callavel.report.xls;

import com.callavel.report.ReportConstants;
import com.callavel.xls.Cell;
import com.callavel.xls.CellStyle;
import com.callavel.xls.Worksheet;
import com.callavel.xls.WorksheetOptions;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class XLSTransContent {
	/**
	 * With a dataset ID of "orders" this yields "dataset('orders')//", the root that
	 * addRepeatWithPath puts in front of a child repeat's nodeset.
	 */
	private final String datasetPathFormat = "dataset('%s')//"; 		//数据集path格式串
	/**
	 * Filled by XLSTransUtils.initDataSource in transform and handed to every cell-value and
	 * dataset lookup, so it must be loaded before any scan starts.
	 */
	protected HashMap<String, String> fieldsMap = new HashMap<String, String>();
	/**
	 * Keyed by the field name with its dataset prefix and holding the "V"-prefixed variable ID;
	 * written by addRepeatElement and read by replaceWithVariant, so a filter can only refer to a
	 * variable whose repeat was already created.
	 */
	private HashMap<String, String> variantIdByField = new HashMap<String, String>();	//为字段生成的变量ID的集合
	/**
	 * Filled together with fieldsMap; transform builds findStringsPattern from it, and the filter
	 * helpers search it for names to rewrite.
	 */
	private List<String> repeatFieldNames = new ArrayList<String>();
	protected Worksheet sheet = null;
	/**
	 * Keys are column IDs such as "C3" and values are widths already divided by 0.75; filled in
	 * the column scan and read by addCell for report-object widths.
	 */
	private HashMap<String, String> columnWidths = new HashMap<String, String>();
	/**
	 * Running totals for the current part, cleared per part in transform and written onto the
	 * table by addFontStyle after both scans.
	 */
	private int totalWidth = 0;
	private int totalHeight = 0;
	/**
	 * Regular expression that matches field references in cell expressions; set in transform
	 * before any expression is built.
	 */
	private String findStringsPattern;
	/**
	 * Set when A1 carries an override-print comment; literal cell text is then left out of
	 * report-data.
	 */
	protected boolean isOverridePrint = false;
	/**
	 * h-visible values from row 0 keyed by column index, applied to every cell of that column.
	 */
	private HashMap<Integer, String> hiddenColumns = new HashMap<Integer, String>();
	/**
	 * Holds the horizontal repeat spans recorded by addRepeatGroup in the column scan so the row
	 * scan can look them up by column and row.
	 */
	protected ColumnRepeatInfo colRepeatInfo = new ColumnRepeatInfo(); // 列重复信息
	static Logger logger = Logger.getLogger(XLSTransContent.class);
	
	/**
	 * 将一个单元格转换成rdl元素
	 * @param rd		所在的表格行元素
	 * @param repeats	可用的重复Cell元信息
	 */
	protected Element addCell(Element rd, int row, int col, List<Cell> repeats, String dataSetID, int level) {
		// The table-cell is created first so that a position with no cell still gets an element
		// with its id and column; everything below only adds attributes or children to it.
		final Element emptyCell = addEmptyCell(rd, row, col);
		Cell cell = sheet.getCell(row, col);
		if (cell != null) {
			// The html comment is parsed as XML; only a root named a (any case) yields link
			// attributes, and a parse failure is logged while the cell is still emitted.
			String val = cell.getValueByComment("html");
			if (val!=null){
				try {
					Element xdoc =DocumentHelper.parseText(val).getRootElement();
					if (xdoc.getName().equalsIgnoreCase("a")){
						String model = xdoc.attributeValue("model");
						String href = xdoc.attributeValue("href");
						String title = xdoc.attributeValue("title");
						String onClick = xdoc.attributeValue("onclick", "");
						// A missing or empty model falls back to "window", and any non-empty
						// onclick replaces href with "#" so the handler drives the link.
						if ((model == null) || model.equals(""))
							model = "window";
						if (!"".equals(onClick))
							href = "#";
						emptyCell.addAttribute("a_model", model);
						emptyCell.addAttribute("a_href", href);
						emptyCell.addAttribute("a_title", title);
						emptyCell.addAttribute("a_onClick", onClick);
					}
				} catch (DocumentException e) {
					e.printStackTrace();
					logger.warn(String.format("html分析失败，html：%s", val), e);
				}
			}
			// Only barcode, slant-line and image are recognised; other values add nothing, and the
			// image marker can be replaced later by a real background path.
			String displayType = cell.getValueByComment("display-type");
			if ((displayType != null) && !displayType.equalsIgnoreCase(""))
				if (displayType.equalsIgnoreCase("barcode")) {
					emptyCell.addAttribute("barcode", "true");
					String barcodeType = cell.getValueByComment("barcode-type");
					if ((barcodeType != null) && !barcodeType.equalsIgnoreCase(""))
						emptyCell.addAttribute("barcode-type", barcodeType);
					String barcodeConfig = cell.getValueByComment("barcode-config");
					if ((barcodeConfig != null) && !barcodeConfig.equalsIgnoreCase(""))
						emptyCell.addAttribute("barcode-config", barcodeConfig);

				} else if (displayType.equalsIgnoreCase("slant-line")) {
					// slant-line显示支持
					emptyCell.addAttribute("slant-line", "true");
				} else if (displayType.equalsIgnoreCase("image")) {
					emptyCell.addAttribute("background", "true");
				}
			String cellType = cell.getValueByComment("cell-type");
			if (cellType != null)
				emptyCell.addAttribute("cell-type", cellType);
	
			emptyCell.addAttribute("type", cell.getType());
			// 读取单元格注释信息
			String vVisible = cell.getValueByComment("v-visible");
			if (vVisible != null)
				emptyCell.addAttribute("v-visible", vVisible);

			// The column-wide value is applied first; a cell's own h-visible comment then replaces
			// it, because dom4j addAttribute updates an existing attribute.
			String hVisible = hiddenColumns.get(col);
			if (hVisible != null)
				emptyCell.addAttribute("h-visible", hVisible);

			hVisible = cell.getValueByComment("h-visible");
			if (hVisible != null)
				emptyCell.addAttribute("h-visible", hVisible);

			String cellColor = cell.getValueByComment("color");
			if (cellColor != null)
				emptyCell.addAttribute("Color", cellColor);

			String base_path = cell.getValueByComment("base-path");
			if (base_path != null)
				emptyCell.addAttribute("basePath", base_path);

			String bgColor = cell.getValueByComment("bgColor");
			if (bgColor != null)
				emptyCell.addAttribute("bgColor", bgColor);

			String mapping_str = cell.getValueByComment("mapping");
			if (mapping_str != null)
				emptyCell.addAttribute("mapping", mapping_str);

			// An explicit colspan comment wins; otherwise the merge span is used only when it is
			// above 1, so an unmerged cell carries no colspan.
			String colSpan = cell.getValueByComment("colspan");
			if (colSpan == null) {
				final int span = cell.getColSpan();
				if (span > 1)
					colSpan = String.valueOf(span);
			}
			if (colSpan != null)
				emptyCell.addAttribute("colspan", colSpan);

			// Same rule as colspan: comment first, then the merge height only when above 1.
			String rowSpan = cell.getValueByComment("rowspan");
			if (rowSpan == null) {
				final int span = cell.getRowSpan();
				if (span > 1)
					rowSpan = String.valueOf(span);
			}
			if (rowSpan != null)
				emptyCell.addAttribute("rowspan", rowSpan);
	
			String groupbreak = cell.getValueByComment("group-break");
			if (groupbreak != null)
				emptyCell.addAttribute("groupbreak", groupbreak);

			String collapse = cell.getValueByComment("collapse");
			if (collapse != null)
				emptyCell.addAttribute("collapse", collapse);

			String background = cell.getBackGround();
			// A background image is scaled by the same 0.75 divisor as rows and columns unless
			// image-layout is originalsize; a 60 by 15 cell gives 80.0 by 20.0.
			if (background != null) {
				emptyCell.addAttribute("background", background);
				if(!"originalsize".equals(cell.getValueByComment("image-layout"))){
					emptyCell.addAttribute("background-width", String.valueOf(sheet.getCellWidth(row, col) / 0.75));
					emptyCell.addAttribute("background-height", String.valueOf(sheet.getCellHeight(row, col) / 0.75));
				}
			}
	
			String calculate = cell.getValueByComment("calculate");
			if (calculate != null)
				emptyCell.addAttribute("calculate", calculate);
	
			//配置页面控件，在xls中配置，面板组件要放在单个sheet页中
			String individualTable = cell.getValueByComment("individual-table");
			// This flag goes onto the row element, not the cell.
			if(individualTable != null)
				rd.addAttribute("individualTable", individualTable);			

			String object = cell.getValueByComment("object");
			// 判断是否是对象
			if (object != null) {
				// An object cell holds a report-object sized by its column width and its row's
				// height instead of report-data; the width comes from columnWidths, which the
				// column scan fills.
				Element reportobject = DocumentHelper.createElement(new QName("report-object", ReportConstants.NS_RDL));
				reportobject.addAttribute("path", object);
				String columnId = emptyCell.attributeValue("column");
				reportobject.addAttribute("width", columnWidths.get(columnId));
				reportobject.addAttribute("height", emptyCell.getParent().attributeValue("height"));
				emptyCell.add(reportobject);
			} else {
				String defaultValue = cell.getValueByComment("default-value");
				if (defaultValue != null)
					emptyCell.addAttribute("default-value", defaultValue);
	
				final Element value = DocumentHelper.createElement(new QName("report-data", ReportConstants.NS_RDL));
				emptyCell.add(value);
	
				// The resolved value decides the branch below: inside a vertical repeat band
				// (repeats not empty) or outside it.
				String cellStringValue = XLSTransUtils.getCellStringValue(cell, fieldsMap);
				// 处理Cell属性值
				if ((repeats != null) && (repeats.size() > 0)) {
					// 对本重复节中的单元格进行解析
					final int index = repeats.indexOf(cell);
					// The cell is itself one of the band's repeat cells.
					if (index >= 0) {
						// A group cell spans rows and a groupH cell spans columns of its own
						// repeat; for a cell at row 2, column 1 the span is "PR3C2" and the ref
						// "$VR3C2".
						final boolean isRepeatGroup = XLSTransUtils.isGroup(cellStringValue);

						// group和groupH的选项
						final boolean isRepeatGroupH = XLSTransUtils.isGroupH(cellStringValue);

						// 如果是group、groupH中任意一个均增加一重复属性
						if (isRepeatGroup || isRepeatGroupH) {
							// 增加跨行
							if (isRepeatGroup)
								emptyCell.addAttribute("rowspan", getRepeatID(row, col));
							else
							//增加跨列
								emptyCell.addAttribute("colspan", getRepeatID(row, col));

							// 增加ref属性
							emptyCell.addAttribute("ref", "$" + getVariantID(row, col));
						} else if ((cell.getValueByComment("is-master-dataset") != null) || (cell.getValueByComment("master-dataset")!=null)){
							// 设置表达式
							emptyCell.addAttribute("ref", "$" + getVariantID(row, col));
						} else {
							// 设置表达式
							emptyCell.addAttribute("ref", XLSTransUtils.getRepeatFieldID(cellStringValue));
						}
					} else if (XLSTransUtils.isExpr(cellStringValue)) {
						//向下和向左引用解析
						final List<Cell> rowCellRefs = colRepeatInfo.getRepeat(col, row);
						// An expression inside the band defaults its v-group to the repeat at
						// index level in repeats, or "$ALL" when level is out of range.
						final String vRepeatRef = getCalcRange(repeats, level);

						//处理值表达式
						final String vGroup = cell.getValueByComment("v-group");
						if (vGroup != null)
							emptyCell.addAttribute("v-group", vGroup);
						else
							emptyCell.addAttribute("v-group", vRepeatRef);	//设置默认引用节点

						// h-group defaults to the innermost horizontal repeat that colRepeatInfo
						// holds for this column and row.
						final String hRepeatRef = getCalcRange(rowCellRefs);
						final String hGroup = cell.getValueByComment("h-group");
						if (hGroup != null)
							emptyCell.addAttribute("h-group", hGroup);
						else
							emptyCell.addAttribute("h-group", hRepeatRef);

						// The ref is built with the horizontal repeat cells as the path context.
						emptyCell.addAttribute("ref", getExpr(cellStringValue, dataSetID, rowCellRefs));
					} else {
						// 默认将值写入到Cell中
						if ((cellStringValue != null) && !isOverridePrint)
							value.addText(cellStringValue);
					}
				} else {
					// Outside vertical repeats, groupH and selectH header cells span the columns
					// of their own repeat and read its variable.
					final boolean isRepeatGroupH = XLSTransUtils.isGroupH(cellStringValue);
					final boolean isRepeatSelectH = XLSTransUtils.isSelectH(cellStringValue);
					if (isRepeatGroupH || isRepeatSelectH) {
						emptyCell.addAttribute("colspan", getRepeatID(row, col));
						// 设置表达式
						emptyCell.addAttribute("ref", "$" + getVariantID(row, col));
					} else if (XLSTransUtils.isExpr(cellStringValue)) {
						//向右引用解析
						final List<Cell> rowCellRefs = colRepeatInfo.getRepeat(col, row);
						// No vertical repeat encloses this cell, so it aggregates over all rows.
						emptyCell.addAttribute("v-group", "$ALL");
						final String hRepeatRef = getCalcRange(rowCellRefs);
						final String hGroup = cell.getValueByComment("h-group");
						if (hGroup != null)
							emptyCell.addAttribute("h-group", hGroup);
						else
							emptyCell.addAttribute("h-group", hRepeatRef);

						// Only when repeats is null, not merely empty, and a horizontal repeat
						// covers the cell, the expression is rooted at that repeat's master
						// dataset and tagged as horizontal.
						if ((repeats == null) && (rowCellRefs != null)) {
							String masterDatasetID=XLSTransUtils.getMasterDatasetID(null, getHRepeatCellsList(rowCellRefs),fieldsMap);
							emptyCell.addAttribute("ref", getExpr(cellStringValue, masterDatasetID, null));
							emptyCell.addAttribute("belong", "horizontal");		//水平标记
						}
						else
							emptyCell.addAttribute("ref", getExpr(cellStringValue, dataSetID, rowCellRefs));
					} else {
						// 默认将值写入到Cell中
						if ((cellStringValue != null) && !isOverridePrint)
							value.addText(cellStringValue);
					}
				}
				// Every cell that received a ref is given its 1-based column number as index;
				// column 3 (0-based) gives "4".
				if (emptyCell.attributeValue("ref")!=null){//表头行处理
					String refIndex=String.valueOf(col+1);
					emptyCell.addAttribute("index", refIndex);
				}
					
			}
			// The index is also set when getMasterCell finds a merge master for the position to
			// the left.
			Cell prevCell=sheet.getMasterCell(row, col-1);
			if (prevCell!=null){//上一个cell为MasterCell,设置当前cell的index属性=下一个位置的index
				String refIndex=String.valueOf(col+1);
				emptyCell.addAttribute("index", refIndex);
			}
			// 如果单元格是表头，则增加属性
			final String isTabHead = cell.getValueByComment("table-header");
			// The header, footer and page-break flags are row-level: any one cell carrying them
			// marks the whole row element.
			if ("true".equalsIgnoreCase(isTabHead))
				rd.addAttribute("tableheader", "true");
	
			// 如果单元格是表尾，则增加属性
			final String isTabFoot = cell.getValueByComment("table-footer");
			if ("true".equalsIgnoreCase(isTabFoot))
				rd.addAttribute("tablefooter", "true");
	
			// 换页
			final String isPageBreak = cell.getValueByComment("page-break");
			if ("true".equalsIgnoreCase(isPageBreak))
				rd.addAttribute("pagebreak", "true");
	
			//垂直聚集
			final String isAccV = cell.getValueByComment("v-acc");
			if ("true".equalsIgnoreCase(isAccV))
				emptyCell.addAttribute("v-acc", "true");
	
			//水平聚集
			final String isAccH = cell.getValueByComment("h-acc");
			if ("true".equalsIgnoreCase(isAccH))
				emptyCell.addAttribute("h-acc", "true");
		} else {
			// 合并单元格的处理
			final Cell masterCell = sheet.getMasterCell(row, col);
			int colSpan = 1;
			if (masterCell != null)
				colSpan = masterCell.getColSpan();
			if (colSpan > 1) 
				emptyCell.addAttribute("colspan", String.valueOf(colSpan));
		}
		// Style is applied last and is a no-op when the position has no cell.
		addStyle(emptyCell, row, col);
		// 返回表格单元格元素
		return emptyCell;
	}
	
	//计算菜单引用区域
	protected String getCalcRange(List<Cell> repeats) {
		// Uses the last cell in the list, the innermost repeat.
		return getCalcRange(repeats, repeats == null ? -1 : repeats.size() - 1);
	}
	protected String getCalcRange(List<Cell> repeats, int level) {
		// Returns "$" plus the repeat ID of repeats[level]; level 1 with repeats[1] at row 4,
		// column 0 gives "$PR5C1", while a null list or level -1 gives "$ALL".
		String vRepeatRef = "ALL";
		if ((repeats != null) && (level >= 0) && (level < repeats.size())) {
			Cell cellRef = repeats.get(level);
			vRepeatRef = getRepeatID(cellRef.getRowNum(), cellRef.getColNum());
		}
		return "$" + vRepeatRef;
	}
	/**
	 * 创建多重复节
	 */
	private Element addMultiRepeat(Element rs) {
		// 增加多重复节标志
		return rs.addElement(new QName("multi-repeat", ReportConstants.NS_RDL));
	}
	// 为每个重复单元格在各行（列）上做标记
	private boolean[][] buildRowMask(List<Cell> repeats, int r1, int r2, int c1, int c2, boolean isVertical) {
		// Builds, for each repeat cell, one flag per item of the band (rows when vertical, columns
		// otherwise) telling whether that item belongs to the repeat; n is the band length.
		int n = XLSTransUtils.chooseByFlag(r2, c2, isVertical) - XLSTransUtils.chooseByFlag(r1, c1, isVertical);
		boolean[][] rowFlag = new boolean[repeats.size()][n];
		// With a single repeat every item belongs to it, which the else branch sets.
		if (repeats.size() > 1) {
			int acrossEnd = XLSTransUtils.chooseByFlag(c2, r2, isVertical);
			// Cells are visited from last (innermost) to first; a master-dataset repeat claims
			// every item of the band.
			for (int i = repeats.size() - 1; i >= 0; i--) {
				final Cell cell = repeats.get(i);
				// 主数据集单独处理
				if (cell.getValueByComment("is-master-dataset") != null) {
					for (int j = 0; j < n; j++)
						rowFlag[i][j] = true;
				} else {
					int cellRow = cell.getRowNum();
					int cellCol = cell.getColNum();
					int begin = XLSTransUtils.chooseByFlag(cellRow, cellCol, isVertical);
					int end = begin + 1;
					// 找到合并单元格覆盖的范围
					for (int k = begin; k < end; k++) {
						for (int across = XLSTransUtils.chooseByFlag(cellCol, cellRow, isVertical); across < acrossEnd; across++) {
							cellCol = XLSTransUtils.chooseByFlag(across, k, isVertical);
							final Cell cellTemp = sheet.getCell(XLSTransUtils.chooseByFlag(k, across, isVertical),
									XLSTransUtils.chooseByFlag(across, k, isVertical));
							if (cellTemp == null)
								continue;

							final int span = isVertical?cellTemp.getRowSpan():cellTemp.getColSpan();
							if (k + span >= XLSTransUtils.chooseByFlag(cellRow, cellCol, isVertical)) {
								if (k < begin)
									begin = k;
								if (k + span > end)
									end = k + span;
							}
						}
					}
					for (int j = begin; j < end; j++) {
						// Item positions are stored relative to the band start, so a band starting
						// at row 10 stores row 12 at index 2.
						rowFlag[i][j - XLSTransUtils.chooseByFlag(r1, c1, isVertical)] = true;
					}
					// acrossEnd is reset from cellCol, which the inner loop has moved, before the
					// next outer cell is processed.
					acrossEnd = XLSTransUtils.chooseByFlag(cellCol, cellRow, isVertical);
				}
			}
			// 将相同行或者列的标志统一标记为0
			final boolean[] rFlag = new boolean[n];
			// rFlag gathers items claimed by any later repeat, and an outer repeat drops those
			// items, so each item is emitted only under the innermost repeat claiming it; with n
			// 3, rowFlag[1] {F,T,T} turns rowFlag[0] {T,T,T} into {T,F,F}.
			for (int i = repeats.size() - 2; i >= 0; i--) {
				for (int j = 0; j < n; j++) {
					// 当第二行打标后，第一行不打标，反之亦然
					rFlag[j] = rFlag[j] || rowFlag[i + 1][j];
					rowFlag[i][j] = rowFlag[i][j] && !rFlag[j];
				}
			}
		} else {
			for (int i = 0; i < n; i++) {
				rowFlag[0][i] = true;
			}
		}
		return rowFlag;
	}
	private void addRepeatGroup(Element multiRepeat, int startRow, int endRow, int startCol, int endCol, List<Cell> repeats,
			boolean isVertical, int level, XLSRepeatInfo repeatInfo) {
		// Horizontal groups are recorded here; this is what later lets row cells find their column
		// repeat.
		if (!isVertical) {
			// 添加行重复信息
			colRepeatInfo.addRepeatList(startCol, endCol, startRow, repeats);
		}
		final boolean[][] rowFlag = buildRowMask(repeats, startRow, endRow, startCol, endCol, isVertical);
		// pBegin is where the band starts along the scan direction; start and end give the cross
		// range that ends up in the repeat's start and end attributes, with level mixed in through
		// chooseByFlag.
		final int pBegin = XLSTransUtils.chooseByFlag(startRow, startCol, isVertical);
		int start = XLSTransUtils.chooseByFlag(startCol, startRow, isVertical) + XLSTransUtils.chooseByFlag(0, level, isVertical);
		// 初始化列值
		int end = XLSTransUtils.chooseByFlag(endCol, endRow, isVertical) + XLSTransUtils.chooseByFlag(0, level, isVertical);

		// 判断如果横向的H重复则表达式需要改变
		final boolean isCollNestedRepeat = isVertical ? (colRepeatInfo.getRepeat(startCol, endCol, startRow) != null) : false;

		// The master dataset comes from the vertical repeats plus any horizontal repeat lists to
		// their right, or, for a horizontal group, from its own cells.
		String withoutRepeatFieldID = null;
		if(isVertical){
			List<List<Cell>> repeatsList = collectRepeatCells(repeats, startCol, endCol, startRow, level);
			withoutRepeatFieldID = XLSTransUtils.getMasterDatasetID(repeats, repeatsList, fieldsMap);	
		}
		else{
			withoutRepeatFieldID = XLSTransUtils.getMasterDatasetID(null, getHRepeatCellsList(repeats), fieldsMap);
		}

		// A repeat tree built by scanRepeatInfo drives the nesting when present; otherwise nesting
		// follows the order of cells in repeats.
		if ((repeatInfo != null)  && (repeatInfo.getCell() != null))
			addRepeatInfo(multiRepeat, repeatInfo, isCollNestedRepeat, level, isVertical, startCol, endCol, repeats);
		else{
			// 设置重复类型
			final Cell cell = repeats.get(0);
			final int beginRow = cell.getRowNum();
			final int beginCol = cell.getColNum();
			String saveDatasetID = withoutRepeatFieldID;
			final String strValue = XLSTransUtils.getCellStringValue(cell, fieldsMap);
			final String strValueExt = XLSTransUtils.getGroupID(strValue);
			//添加第一个重复节
			boolean isChild = true;		//默认为子节点
			// The outermost repeat comes from repeats[0], filtered by its cell value with field
			// names swapped for repeat variables.
			Element curRepeat = addRepeatWithPath(multiRepeat, beginRow, beginCol, saveDatasetID, strValueExt, isChild, isCollNestedRepeat, start, end, replaceWithVariant(toDataFilter(strValue)));
			List<Element> repeatElements = new ArrayList<Element>();
			repeatElements.add(curRepeat);
			final int gCount = XLSTransUtils.chooseByFlag(endRow, endCol, isVertical) - XLSTransUtils.chooseByFlag(startRow, startCol, isVertical);
			// For each band item k, a later repeat cell lying on that item opens a nested repeat
			// under the current one, and the flagged items are then emitted into repeat i.
			for (int k = 0; k < gCount; k++) {
				int curRow = k + pBegin;
				int rCount = repeats.size();
				for (int i = 0; i < rCount; i++) {
					if (i > 0) {
						final Cell lastCell = repeats.get(i);
						int crtRow = lastCell.getRowNum();
						int crtCol = lastCell.getColNum();
						if (curRow == XLSTransUtils.chooseByFlag(crtRow, crtCol, isVertical)) {
							String lastStrValue = XLSTransUtils.getCellStringValue(lastCell, fieldsMap);
							String datasetId = XLSTransUtils.getRepeatDataSetID(lastStrValue);
							// 后续表项使用当前重复节的数据集
							saveDatasetID = datasetId;
							isChild = true; //默认当前在子节点
							
							// 获取上一个单元格对象
							Cell preCell = repeats.get(i - 1);
							String preDatasetId = XLSTransUtils.getRepeatDataSetID(XLSTransUtils.getCellStringValue(preCell, fieldsMap));
							// When the previous repeat uses the same dataset the new one is not a
							// child, so its nodeset is not rooted at a dataset and stays relative
							// to the enclosing repeat.
							if (preDatasetId.equals(datasetId)) {
								isChild = false;
							}
							
							String dataFilter = prefixRecordPath(replaceWithVariant(toDataFilter(lastStrValue)), lastStrValue, repeats);
							// 设置子重复节属性（新的DataSet, Nodeset, 过滤表达式）
							curRepeat = addRepeatWithPath(curRepeat, crtRow, crtCol, datasetId, XLSTransUtils.getGroupID(lastStrValue), isChild, isCollNestedRepeat, start, end, dataFilter);
							repeatElements.add(curRepeat);
						}
					}
					if (rowFlag[i][k]) {
						curRepeat = repeatElements.get(i);
						addTableItem(curRepeat, k + pBegin, startCol, endCol, repeats, saveDatasetID, i, isVertical, level);
					}
				}
				// Each item restarts at the outermost repeat so the next nested repeat attaches
				// below it again.
				curRepeat = repeatElements.get(0);
			}
		}
	}
	/**
	 * Emits the repeat for one tree node, chains its members below it, then places items and child
	 * subtrees, and returns the number of items the node spans.
	 */
	private int addRepeatInfo(Element repeat, XLSRepeatInfo repeatInfo, boolean isCollNestedRepeat, int level, boolean isVertical, int startCol, int endCol, List<Cell> repeats){
		int start = repeatInfo.getStart();
		int end = repeatInfo.getEnd();
		Cell cell = repeatInfo.getCell();
		String strValue = XLSTransUtils.getCellStringValue(cell, fieldsMap);
		String saveDatasetID = XLSTransUtils.getRepeatDataSetID(strValue);
		String strValueExt = XLSTransUtils.getGroupID(strValue);
		final boolean isChild = true; //默认当前在子节点
		String dataFilter = replaceWithVariant(toDataFilter(strValue));
		dataFilter = prefixRecordPath(dataFilter, strValue, null);
		Element curRepeat = addRepeatWithPath(repeat, cell.getRowNum(), cell.getColNum(), saveDatasetID, strValueExt, isChild, isCollNestedRepeat, start, end, dataFilter); //添加子重复节
		// Each member repeat nests inside the previous one and reuses this node's filter; items
		// then go into the last member.
		if ((repeatInfo.getMember() != null) && (repeatInfo.getMember().size() > 0)){
			for (XLSRepeatInfo childRepeatInfo: repeatInfo.getMember()){			
				String groupId = XLSTransUtils.getGroupID(childRepeatInfo.getCell().getValue());
			    //处理成员节点
				curRepeat = addRepeatWithPath(curRepeat, childRepeatInfo.getCell().getRowNum(), childRepeatInfo.getCell().getColNum(), 
						childRepeatInfo.getDatasetName(), groupId, false, false, start, end, dataFilter);
			}
		}
		// Items run from start to end; a child that starts at k is emitted recursively and k jumps
		// by its span, otherwise item k goes into the current repeat. For a node 2..6 with a child
		// 3..5, items 2 and 5 go here and items 3 and 4 go under the child.
		for (int k = start; k < end;){
			boolean exist = false;
			int colSpan = 1;
			for (XLSRepeatInfo childRepeatInfo : repeatInfo.getChildren()){	//处理子节点
				int childStart = childRepeatInfo.getStart();
				if (k == childStart){
					colSpan = addRepeatInfo(curRepeat, childRepeatInfo, isCollNestedRepeat, level, isVertical, startCol, endCol, repeats);
					exist = true;
				}
			}
			if ((colSpan == 1) && !exist){
				addTableItem(curRepeat, k, startCol, endCol, repeats, saveDatasetID, repeatInfo.getLevel(), isVertical, level);
			}
			k = colSpan + k;
		}
		return Math.abs(start - end);
	}
	/**
	 * Only the first repeat field name found in the filter is rewritten, and every occurrence of
	 * it gets "record/" in front: with name "qty", "qty>0" becomes "record/qty>0".
	 */
	private String prefixRecordPath(String filter, String fieldName, List<Cell> repeats){
		String path = filter;
		if (path == null)
			return path;

		for(String name : repeatFieldNames){
			if(path.indexOf(name) >= 0){
				path = path.replace(name, "record/" + name);
				break;
			}
		}
		return path;
	}
	private String toDataFilter(String value){
		return XLSTransUtils.getDataFilter(value);
	}
	/**
	 * Replaces the first repeat field name found after position 0 with "$" and its variable ID, so
	 * the repeat for that field must already be registered in variantIdByField.
	 */
	private String replaceWithVariant(String value){
		if (value != null){
			for(String name : repeatFieldNames){
				if(value.indexOf(name) > 0){
					value = value.replace(name, "$" + variantIdByField.get(name));
					break;
				}
			}
		}
		return value;
	}
	/**
	 * 默认样式为Default的字体样式
	 * @param table
	 */
	private void addFontStyle(Element table) {
		// Table-wide font and alignment come from the "Default" style, with vertical "center"
		// written as "middle"; the width and height totals are complete only after both scans,
		// which is why transform calls this last.
		final CellStyle defaultStyle = sheet.getStyles().get("Default");
		table.addAttribute("text-align", defaultStyle.getHAlign());
		table.addAttribute("vertical-align",
				"center".equalsIgnoreCase(defaultStyle.getVAlign()) ? "middle" : defaultStyle.getVAlign());
		table.addAttribute("vertical-text", defaultStyle.getVerticalText());	// 文本竖排的设置
		table.addAttribute("wrap-text", defaultStyle.getWrapText());		//支持文本自动换行		
	
		table.addAttribute("font-family", defaultStyle.getFontName());
		table.addAttribute("font-size", defaultStyle.getFontSize());
		table.addAttribute("color", defaultStyle.getFontColor());
		table.addAttribute("width", String.valueOf(totalWidth));
		table.addAttribute("height", String.valueOf(totalHeight));

		if (defaultStyle.getBold())
			table.addAttribute("bold", "true");
		if (defaultStyle.getItalic())
			table.addAttribute("italic", "true");
		if (defaultStyle.getUnderline())
			table.addAttribute("underline", "true");
	}
	protected void addStyle(Element emptyCell, int row, int col) {
		Cell cell = sheet.getCell(row, col);
		if (cell != null) {
			emptyCell.addAttribute("styleID", cell.getStyleID());
		}
	}
	/**
	 * 为表增加列
	 */
	protected void addTableColumn(Element multiContent, int col) {
		// The width is divided by 0.75 for output; a column of 48 gives "64.0", while the running
		// total adds only the integer part.
		float columnWidth = sheet.getColWidth(col);
		final Element tableColumn = multiContent.addElement(new QName("table-column", ReportConstants.NS_RDL));
		tableColumn.addAttribute("id", "C".concat(String.valueOf(col + 1)));
		tableColumn.addAttribute("width", String.valueOf(columnWidth / 0.75));
		// 设置列宽信息，备用
		columnWidths.put("C".concat(String.valueOf(col + 1)), String.valueOf(columnWidth / 0.75));
		// 计算所有列的真实宽度
		totalWidth = totalWidth + new Float(columnWidth / 0.75).intValue();

	}
	/**
	 * 空单元格的创建
	 * @param tableRow
	 * @param row
	 * @param col
	 */
	protected Element addEmptyCell(Element tableRow, int row, int col) {
		// IDs are 1-based: row 0, column 0 gives id "R1C1" and column "C1".
		final Element emptyCell = tableRow.addElement(new QName("table-cell", ReportConstants.NS_RDL));
		emptyCell.addAttribute("id", cellName(row, col));
		emptyCell.addAttribute("column", columnName(col));
		return emptyCell;
	}
	/**
	 * 为表增加行
	 */
	protected void addTableRow(Element multiContent, int row, int startCol, int colCount, List<Cell> repeats,
			String withoutRepeatFieldID, int level, int level1) {
		// 获取行高
		float rowHeight = sheet.getRowHeight(row);
		// Row heights use the same 0.75 divisor, and the total again adds only the integer part.
		final Element tableRow = multiContent.addElement(new QName("table-row", ReportConstants.NS_RDL));
		tableRow.addAttribute("id", rowName(row));
		tableRow.addAttribute("height", String.valueOf(rowHeight / 0.75));
		// 计算所有行的真实视图高度
		totalHeight = totalHeight + new Float(rowHeight / 0.75).intValue();

		// In a non-empty row, cells are emitted for unmerged positions and for merge origins only;
		// positions covered by a merge are skipped because the origin carries the span.
		if (!sheet.isEmptyRow(row)) {
			for (int col = startCol; col < colCount; col++) {
				final Cell masterCell = sheet.getMasterCell(row, col);
				if ((masterCell == null)
						|| ((masterCell != null) && (masterCell.getRowNum() == row) && (masterCell.getColNum() == col))) {
					addCell(tableRow, row, col, repeats, withoutRepeatFieldID, level);
				}
			}
		} else {
			// An empty row gets cells only after a non-empty row or when a merge includes the
			// previous row; the walk steps by each merge's column span, and otherwise the row has
			// no cells.
			if (((row > 0) && !sheet.isEmptyRow(row - 1)) || sheet.isIncludeMergerRow(row - 1)) {
				int col = startCol;
				while (col < colCount) {
					int colSpan = 1;
					Element emptyCell = addEmptyCell(tableRow, row, col);
					Cell masterCell = sheet.getMasterCell(row, col);
					if (masterCell != null)
						colSpan = masterCell.getColSpan();

					if (colSpan > 1)
						emptyCell.addAttribute("colspan", String.valueOf(colSpan));
					
					addStyle(emptyCell, row, col);
					col = col + colSpan;
				}
			}
		}
	}
	/**
	 * 增加行、列
	 * @param multiContent	table
	 * @param rc			Index Of Col Or Row
	 * @param startCol		
	 * @param colCount
	 * @param dataSetRepeat
	 * @param isVertical
	 */
	protected void addTableItem(Element multiContent, int rc, int startCol, int colCount, List<Cell> dataSetRepeat,
			String repeatFieldID, int level, boolean isVertical, int level1) {
		// A vertical scan emits a table row with its cells, a horizontal scan a table column.
		if (isVertical)
			addTableRow(multiContent, rc, startCol, colCount, dataSetRepeat, repeatFieldID, level, level1);
		else
			addTableColumn(multiContent, rc);
	}
	private String buildNodeExpr(String nodeExpr, String repeatFieldID, List<Cell> repeats) {
		// sb becomes the repeat path; one repeat cell at row 1, column 2 with field "item" gives
		// "item[item_name=\$VR2C3]/record", the backslash keeping the dollar literal when sb is
		// later used as a regex replacement.
		final StringBuilder sb = new StringBuilder();

		// 格式化节点路径表达式
		if ((repeats != null) && (repeats.size() > 0)) 
{
			for (int i = 0; i < repeats.size(); i++) {
				final Cell dataSetRepeat = repeats.get(i);
				// 得到字段名称
				final String fieldName = XLSTransUtils.getRepeatFieldID(XLSTransUtils.getCellStringValue(dataSetRepeat, fieldsMap));
				final String repeatRefID = getVariantID(dataSetRepeat.getRowNum(), dataSetRepeat.getColNum());
				// 增加到表达式
				sb.append(String.format("%s[%s_name=\\$%s]", fieldName, fieldName, repeatRefID));
				if (i < repeats.size() - 1)
					sb.append("/");
				else
					sb.append("/record");
			}
		}
		StringBuffer finalExp = new StringBuffer();
		// An expression that already applies a statistic function to a plain cell reference such
		// as sum($R2C3) is kept as it is apart from the field rewriting below.
		final Pattern pattern = Pattern.compile("sum\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|avg\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|count\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|max\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|min\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)");
		final Matcher matcher = pattern.matcher(nodeExpr);
		if (matcher.find()) {
			finalExp.append(nodeExpr);
		} else {
			// 处理统计函数，支持其中的单元格引用负责统计函数中嵌套的单元格引用表达式
			// An argument may hold one level of parentheses, so each call ends at its own ")".
			final String argument = "((?:[^()]|\\([^()]*\\))*)";
			final Pattern pattern1 = Pattern.compile("sum\\(" + argument + "\\)|avg\\(" + argument + "\\)|count\\(" + argument + "\\)|max\\(" + argument + "\\)|min\\(" + argument + "\\)");
			final Matcher matcher1 = pattern1.matcher(nodeExpr);

			while (matcher1.find()) {
				for (int k = 1; k < 6; k++) {
					if (matcher1.group(k) != null) {
						// 构造for循环
						matcher1.appendReplacement(finalExp, ReportConstants.STAT_KEYWORD[k] + "(" + buildForExpr(sb, matcher1.group(k)) + ")");
					}
				}
			}
			matcher1.appendTail(finalExp);
		}
		// After that, every field reference matched by findStringsPattern gets the repeat path in
		// front, after passing through deleteFieldDataSetID.
		if (sb.length() > 0)
			sb.append("/");

		// 格式化单元格表达式
		final Matcher matcher2 = Pattern.compile(findStringsPattern).matcher(finalExp);
		finalExp = new StringBuffer();
		while (matcher2.find()) {
			matcher2.appendReplacement(finalExp, sb + XLSTransUtils.deleteFieldDataSetID(matcher2.group()));
		}
		matcher2.appendTail(finalExp);
		return finalExp.toString();
	}
	private String buildForExpr(StringBuilder sb, String from) {
		final Matcher matcher = Pattern.compile(findStringsPattern).matcher(from);
		final StringBuffer finalExp = new StringBuffer();

		// 拼装起串，拼装for循环
		finalExp.append(String.format("for \\$i in %s return ", sb));

		while (matcher.find()) {
			// The Java literal holds the text \\\$i/, which this replacement turns into "\$i/"
			// followed by the field, and the caller's replacement turns into "$i/".
			matcher.appendReplacement(finalExp, "\\\\\\$i/" + XLSTransUtils.deleteFieldDataSetID(matcher.group()));
		}
		matcher.appendTail(finalExp);
		return finalExp.toString();
	}
	private String columnName(int col) {
		return String.format("C%d", col + 1);
	}
	protected String getExpr(String cellValue, String repeatFieldID, List<Cell> repeats) {
		String eqExpr = null;
		if (cellValue != null) {
			// The first character, the leading "=", is dropped, so "=sum(x)" is processed as
			// "sum(x)"; a null value gives null.
			eqExpr = cellValue.substring(1);	//去掉首个'='
			eqExpr = buildNodeExpr(eqExpr, repeatFieldID, repeats);
			eqExpr = eqExpr.trim();
		}
		return eqExpr;

	}
	private List<List<Cell>> collectRepeatCells(List<Cell> dataSetRepeat, int startCol, int endCol, int row, int level) {
		// The last repeat cell decides: when it is marked alone, an empty list comes back and no
		// horizontal repeats are joined.
		Cell tempCell = dataSetRepeat.get(dataSetRepeat.size() - 1);	//取最后个节点
		if ("true".equals(tempCell.getValueByComment("alone")))		//如果是自由节点，不处理直接返回空列表
			return new ArrayList<List<Cell>>();
		else {
			int col = tempCell.getColNum();
			final List<List<Cell>> repeatList = new ArrayList<List<Cell>>();
			// 向右寻找节点, 转置处理
			while (col < endCol) {
				final List<Cell> cellList = colRepeatInfo.getRepeat(col, row);
				if (cellList != null) {
					repeatList.add(cellList);
					final IntTriple pair = colRepeatInfo.getPosition(col, row);
					col = col + (pair.second - pair.first);
				} else {
					col++;
				}
			}
			if (repeatList.size() > 0)
				return repeatList;
			else
				return null;
		}
	}
	/**
	 * Wraps one repeat list as a single-entry list, keeping null as null.
	 */
	protected List<List<Cell>> getHRepeatCellsList(List<Cell> cells){
		if (cells != null){
			List<List<Cell>> ret = new ArrayList<List<Cell>>();
			ret.add(cells);
			return ret;
		} else
			return null;
	}
	private String cellName(int row, int col) {
		// Names are 1-based: row 2, column 1 gives "R3C2", so the repeat ID is "PR3C2" and the
		// variable ID "VR3C2".
		return String.format("R%dC%d", row + 1, col + 1);
	}
	protected String getRepeatID(int row, int col) {
		return "P" + cellName(row, col);
	}
	private String rowName(int row) {
		return String.format("R%d", row + 1);
	}
	protected String getVariantID(int row, int col) {
		return "V" + cellName(row, col);
	}
	private Element addRepeatElement(Element multiContent, int rc, int col, String withoutRepeatFieldID,
			String repeatRef, int startCol, int colCount, String datasetName) {
		// Builds a repeat with ID "P" plus the cell name and a variable with ID "V" plus the cell
		// name, typed by the cell.
		final Cell cell = sheet.getCell(rc, col);
		// 设置当前列表数据
		final Element repeat = multiContent.addElement(new QName("repeat", ReportConstants.NS_RDL));
		repeat.addAttribute("id", getRepeatID(rc, col));
		final String mainField = cell.getValueByComment("main-field");
		if (mainField!=null)
			repeat.addAttribute("main-field", mainField);
		final Element repeatValue = repeat.addElement(new QName("variable", ReportConstants.NS_RDL));
		String repeatRefID = getVariantID(rc, col);
		repeatValue.addAttribute("id", repeatRefID);
		// 增加类型设定
		repeatValue.addAttribute("type", sheet.getCell(rc, col).getType());
		final String cellValue = cell.getValue();

		String refNode = null;
		// The variable reads "<id>_name" when an ID is passed, or the cell's own repeat field
		// otherwise; master-dataset cells instead read "../<field>_name", or "<field>_name" for a
		// group.
		if (withoutRepeatFieldID != null) {
			refNode = withoutRepeatFieldID + "_name";
		} else {
			refNode = XLSTransUtils.getRepeatFieldID(cellValue);
		}
		if ((cell.getValueByComment("is-master-dataset") != null) || (cell.getValueByComment("master-dataset") != null)) {
			refNode = "../" + XLSTransUtils.getRepeatFieldID(cellValue) + "_name";
			if (XLSTransUtils.isGroup(cellValue)) {
				refNode = XLSTransUtils.getRepeatFieldID(cellValue) + "_name";
			}
		}
		repeatValue.addAttribute("ref", refNode);
		// Registering the variable here is what lets later filters refer to this repeat through
		// replaceWithVariant.
		variantIdByField.put(XLSTransUtils.getRepeatFieldIDWithDataSet(cellValue), repeatRefID);
		String pageRecord = null;
		if(cell!=null){
			pageRecord = cell.getValueByComment("record-per-page");
		}
		if(!"".equals(pageRecord)){
			repeat.addAttribute("pagerecord", pageRecord);
		}
		String autoFillRow = null;
		if(cell!=null){
			autoFillRow = cell.getValueByComment("auto-fill-row");
		}
		if(!"".equals(autoFillRow)){
			repeat.addAttribute("autoFillRow", autoFillRow);
		}
		String keepTogether = null;
		if(cell!=null){
			keepTogether = cell.getValueByComment("keep-together");
		}
		if(!"".equals(keepTogether)){
			repeat.addAttribute("keep-with-next", keepTogether);
		}
		// 设置重复节表达式
		if (repeatRef != null) {
			if (cell.getValueByComment("is-master-dataset") != null) {
				repeatRef = "dataset('"+datasetName+"_master')/" + XLSTransUtils.getRepeatFieldID(cellValue) + "/record";
			}
			if (cell.getValueByComment("master-dataset") != null) {
				repeatRef = "../" + XLSTransUtils.getRepeatFieldID(cellValue) + "/record";
				if (XLSTransUtils.isGroup(cellValue)) {
					repeatRef = "../" + XLSTransUtils.getRepeatFieldID(cellValue);
				}
			}
			repeat.addAttribute("nodeset", repeatRef);
		}
		// 设置起始值
		repeat.addAttribute("start", Integer.toString(startCol + 1));
		// 设置结束值
		repeat.addAttribute("end", Integer.toString(colCount + 1));

		return repeat;
	}
	// 构造重复节的nodeset路径（子节点以数据集为根），并创建repeat元素
	private Element addRepeatWithPath(Element multiContent, int rc, int col, String withoutRepeatFieldID,
			String repeatRef, boolean isChild, boolean isCollNestedRepeat, int startCol, int colCount, String datasetPath) {
		String rootContext = "";
		
		// For a child with dataset ID "orders", no group ID and filter "orders.qty>0" the nodeset
		// is "dataset('orders')//record[qty>0]": the "orders." prefix is stripped from the filter.
		if(isChild){
			rootContext = String.format(datasetPathFormat, withoutRepeatFieldID);
		}
		String nodeset;
		if(repeatRef == null){
			nodeset = rootContext + "record";
		}
		else{
			nodeset = rootContext + repeatRef;
		}
		if (datasetPath != null) {
			if(datasetPath.indexOf(withoutRepeatFieldID) >= 0){
				datasetPath = datasetPath.replace(withoutRepeatFieldID + ".", "");
			}
			nodeset = nodeset + "[" + datasetPath + "]";
		}
		// The group ID is passed as the variable's reference ID and the dataset ID as the dataset
		// name used for is-master-dataset nodesets.
		return addRepeatElement(multiContent, rc, col, repeatRef, nodeset, startCol, colCount, withoutRepeatFieldID);
	}
	/**
	 * 扫描表格的列
	 * @param tRep
	 * @param r1
	 * @param r2
	 */
	protected void scanCols(Element tRep, int r1, int r2, int diff) {
		// r1 holds the part's row count and diff its first row, so the scan stays inside one part.
		final Element cols = tRep.addElement(new QName("table-columns", ReportConstants.NS_RDL));
		scanTable(cols, false/*isVertical*/, r1, r2, diff);
	}
	/**
	 * 扫描表格的行
	 * @param tRep
	 * @param r1
	 * @param r2
	 */
	protected void scanRows(Element tRep, int r1, int r2, int diff) {
		final Element rows = tRep.addElement(new QName("table-rows", ReportConstants.NS_RDL));
		scanTable(rows, true/*isVertical*/, r1, r2, diff);
	}
	/**
	 * 扫描所有的项(单元格或者列或者行)
	 * @param multiContent
	 * @param isVertical
	 * @param r1
	 * @param r2
	 */
	private void scanTable(Element multiContent, boolean isVertical, int r1, int r2, int diff) {
		// row_size and col_size swap with the direction, so a single loop serves both scans; the
		// outer loop walks bands along the scan direction and the inner loop walks across them.
		XLSTransUtils.CellRepeatInfo pInfo = new XLSTransUtils.CellRepeatInfo();
		XLSTransUtils.CellRepeatInfo cInfo = new XLSTransUtils.CellRepeatInfo();
		final int row_size = XLSTransUtils.chooseByFlag(r1, r2, isVertical);
		final int col_size = XLSTransUtils.chooseByFlag(r2, r1, isVertical);
		int col = 0;
		List<Cell> dataSetRepeat = new ArrayList<Cell>();
		XLSRepeatInfo repeatInfo = new XLSRepeatInfo();	//节点
		//按行处理
		int top = XLSTransUtils.chooseByFlag(diff, 0, isVertical);

		// Each band runs from top up to the end position returned by getRepeatRange; a fresh
		// repeat tree is built per band.
		while (col < row_size + XLSTransUtils.chooseByFlag(diff, 0, isVertical)) {
			col = XLSTransUtils.getRepeatRange(sheet, top, isVertical, r1, r2, diff);
			dataSetRepeat.clear();
			// Each band scans its own repeat tree.
			repeatInfo = new XLSRepeatInfo();
			Element multiRepeat = null;
			boolean noRepeat = true;
			//每次的新节信息
			pInfo.reset();
			int beginItem = 0;
			int endItem = beginItem;
			//按列处理(处理每次扫描)
			for (int i = XLSTransUtils.chooseByFlag(0, diff, isVertical); i < col_size + XLSTransUtils.chooseByFlag(0, diff, isVertical); i++) {
				cInfo.reset();
				if (XLSTransUtils.scanRepeatCell(sheet, i, top, col, fieldsMap, isVertical, cInfo) && cInfo.isRepeatFor(isVertical)) {
					// A repeat cell for a different dataset that is not nested with the previous
					// one closes the cells gathered so far into a group under one shared
					// multi-repeat and starts a new group at i.
					if ((pInfo.dataSetID != null) && !cInfo.dataSetID.equals(pInfo.dataSetID) && !isNestedRepeat(cInfo, pInfo)) {
						if (multiRepeat == null)
							multiRepeat = addMultiRepeat(multiContent);
						addRepeatGroup(multiRepeat, XLSTransUtils.chooseByFlag(top, beginItem, isVertical), XLSTransUtils.chooseByFlag(col, endItem, isVertical),
								XLSTransUtils.chooseByFlag(beginItem, top, isVertical), XLSTransUtils.chooseByFlag(endItem, col, isVertical), dataSetRepeat, isVertical, diff, null);
						beginItem = i;
						endItem = beginItem + 1;
						dataSetRepeat.clear();
					} else {
						// Two select cells in the same repeat without a master-dataset link
						// between them are rejected with XLSTransformException.
						if (cInfo.select && pInfo.select && !isNestedRepeat(cInfo, pInfo)) {
							throw new XLSTransformException("错误：" + cInfo.cell.getValue() + "定义在" + pInfo.cell.getValue()
									+ "的循环体中，同一个循环体中不允许有多个select");
						}
						endItem = endItem + 1;
					}
					// A master-dataset cell is placed first in the list, so index 0 is always the
					// master when one exists.
					if (dataSetRepeat.indexOf(cInfo.cell) == -1)
						// 对于主数据源，设置其主数据源的位置为单元格第一个
						if (cInfo.cell.getValueByComment("is-master-dataset")!=null)
							dataSetRepeat.add(0, cInfo.cell);
						else
							dataSetRepeat.add(cInfo.cell);
					pInfo.copyFrom(cInfo);
					// 此行不存在重复标记
					noRepeat = noRepeat && !cInfo.isRepeatFor(isVertical);

					//判断下一行是否存在组表达式以定位show-rows的位置
					if (col > top) {
						//向下扫描列， 当前列的一列（防止与上一列重复）
						for (int k = top + 1; k < col; k++) {
							cInfo.reset();
							//如果本列为重复节则寻找下级重复节，不为重复节则寻找下级重复单元表达式
							int m = i;
							while (XLSTransUtils.scanRepeatCell(sheet, m, k, k + 1, fieldsMap, isVertical, cInfo)) {
								if (!cInfo.isRepeatFor(isVertical))
									break;

								if (dataSetRepeat.indexOf(cInfo.cell) == -1)
									dataSetRepeat.add(cInfo.cell);
								m++;
							}
						}
						//获取重复区信息, 仅在尚未获取时扫描
						if (repeatInfo.getCell()  == null)
							repeatInfo = scanRepeatInfo(repeatInfo, top, col, i, r2, isVertical, true);	//扫描节点信息(纵向多重复节处理时)
					}
				} else {
					// 此行可能有合并单元格
					endItem = endItem + 1;
				}

				// 添加到结果集，如果为最后一次循环则添加重复项
				if (endItem >= col_size) {
					Element repeatItem = null;
					if (multiRepeat != null)
						repeatItem = multiRepeat;
					else if (dataSetRepeat.size() > 0)
						// 元素相同级别
						repeatItem = multiContent;

					if (repeatItem != null) {
						addRepeatGroup(repeatItem, XLSTransUtils.chooseByFlag(top, beginItem, isVertical), XLSTransUtils.chooseByFlag(col, endItem, isVertical),
								XLSTransUtils.chooseByFlag(beginItem, top, isVertical), XLSTransUtils.chooseByFlag(endItem, col, isVertical), dataSetRepeat, isVertical, diff, repeatInfo);
					}
				}
			}
			// noRepeat stays true only when no repeat cell was found in the band; each of its
			// items is then emitted plainly from position 0 with level -1.
			if (noRepeat) {
				// 此行不含循环，将循环项添加为多个表项
				for (int i = top; i < col; i++) {
					addTableItem(multiContent, i, 0, col_size, null, null, -1, isVertical, XLSTransUtils.chooseByFlag(diff, 0, isVertical));
				}
			}
			dataSetRepeat.clear();
			top = col;
		}
	}
	private XLSRepeatInfo scanRepeatInfo(XLSRepeatInfo parent, int row, int rowSpan, int col, int colSpan, boolean isVertical, boolean iterator){
		XLSRepeatInfo current = parent;
		// rowSpan is the exclusive end; the first row steps by 1 and later rows step by the merged
		// height from getSpan, and taller merges are scanned recursively with iterator off.
		for(int j = row; j < rowSpan; /*j++*/){
			//查找合并单元格的高度
			final int rw = j == row ? 1 : XLSTransUtils.getSpan(sheet, j, col, colSpan, isVertical);	//列扫描处理时
			if (rw > 1)
				current = scanRepeatInfo(current,j, j + rw, col, colSpan, isVertical, false); 
			//遍历列
			for (int i = col; i < colSpan; i++){
				Cell cell = sheet.getCell(j, i);
				if (cell != null){
					String strValue = XLSTransUtils.getCellStringValue(cell, fieldsMap);
					boolean isSelect = XLSTransUtils.isSelect(strValue);
					boolean isSelectH = XLSTransUtils.isSelectH(strValue);
					boolean isGroup = XLSTransUtils.isGroup(strValue);
					boolean isGroupH = XLSTransUtils.isGroupH(strValue);

					if (isSelect || isSelectH || isGroup || isGroupH){
						XLSRepeatInfo child;
						String datasetName = "";
						// The dataset name is the text before the first "."; "sales.x" gives
						// "sales", and a value without a dot gives "".
						int index = strValue.indexOf(".");
						if (index != -1)
							datasetName = strValue.substring(0, index);
	
						child = new XLSRepeatInfo();
						child.setSelect(isSelect); //选择行
						child.setSelectH(isSelectH); //选择列
						child.setGroup(isGroup); //分组行
						child.setGroupH(isGroupH); //分组列
						child.setStart(row);
						child.setEnd(rowSpan);
						child.setDatasetName(datasetName);
						child.setCell(cell);

						final String isMasterDataset = cell.getValueByComment("is-master-dataset");
						final String masterDataset = cell.getValueByComment("master-dataset");
						// An is-master-dataset cell fills in the current node itself instead of
						// adding a child.
						if (isMasterDataset != null){
							current.setSelect(isSelect); //选择行
							current.setSelectH(isSelectH); //选择列
							current.setGroup(isGroup); //分组行
							current.setGroupH(isGroupH); //分组列
							current.setStart(row);
							current.setEnd(rowSpan);
							current.setDatasetName(datasetName);
							current.setCell(cell);
						}else{
							// A master-dataset cell becomes a child unless one already exists for
							// its dataset; when it names a dataset other than the current node's,
							// it is attached under the matching descendant, and it is dropped when
							// none matches.
							if ((masterDataset != null) && (current != null)){
								if (current.getChild(XLSTransUtils.getRepeatDataSetID(strValue)) != null)
									continue;
								if (!masterDataset.trim().equals(current.getDatasetName()) && (current.getDatasetName() != null)){
									XLSRepeatInfo parentRepeatInfo = current.getChild(masterDataset.trim(), true);
									if (parentRepeatInfo != null)
										parentRepeatInfo.addChild(child);
								}else{
									// At the top level a direct child covers only its own row j.
									if (iterator){
										child.setStart(j);
										child.setEnd(j + 1);
									}
									current.addChild(child);
								}
							}else{								
								// A repeat cell with no master comment joins the last child as a
								// member when it lies on that child's row (or column) and uses the
								// same dataset.
								if (current.getChildSize() > 0){
									XLSRepeatInfo pre = current.getChildren().get(current.getChildSize() - 1);
									// 垂直时比较行号，水平时比较列号
									if (j == (isVertical ? pre.getCell().getRowNum() : pre.getCell().getColNum())){
										if (datasetName.equals(pre.getDatasetName()))
											pre.addMember(child);
									}
								}
							}
						}
					}
				}
			}

			j += rw;
		}
		return current;
	}
	/**
	 * Two repeats are nested when either cell's master-dataset comment names the other's dataset
	 * or either is a master dataset; any null field gives false.
	 */
	private boolean isNestedRepeat(XLSTransUtils.CellRepeatInfo test, XLSTransUtils.CellRepeatInfo test1) {
		// 设置主从数据源
		if ((test1.dataSetID == null) || (test.cell == null) || (test.dataSetID == null) || (test1.cell == null)) 
{
			return false;
		} else {
			if (test1.dataSetID.equals(test.cell.getValueByComment("master-dataset"))) {
				return true;
			}
			if (test.dataSetID.equals(test1.cell.getValueByComment("master-dataset"))) {
				return true;
			}
			if ((test.cell.getValueByComment("is-master-dataset") == null)
	&& (test1.cell.getValueByComment("is-master-dataset") == null)) {
				return false;
			}
			return true;
		}

	}
	/**
	 * 分别处理行、列
	 * @param sheet
	 * @param rd
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @throws DocumentException
	 */
	public void transform(Worksheet sheet, Element rd, Element dataSource) throws UnsupportedEncodingException, FileNotFoundException, DocumentException {
		String imagePath = "";
		String autoWidth = "false";
		String autoHeight = "false";
		String defaultHeight = "";
		this.sheet = sheet;
		// Sheet-wide settings are read only from the comments on cell A1.
		Cell tempCell = sheet.getCell(0, 0);
		if (tempCell != null) {
			String colCount = tempCell.getValueByComment("colcount");
			if (colCount != null) {
				// colcount is copied onto the rdl:layout element selected from rd's parent.
				Element layoutEle = (Element) rd.getParent().selectSingleNode("//rdl:layout");
				layoutEle.addAttribute("ColCount", tempCell.getValueByComment("colcount"));
			}
			String overridePrint = tempCell.getValueByComment("override-print");
			if (overridePrint != null) {
				isOverridePrint = true;
			}
			
			String image = tempCell.getValueByComment("image");
			if(image != null)
				imagePath = tempCell.getValueByComment("image");
			
			String aWidth = tempCell.getValueByComment("auto-width");
			if(aWidth != null)
				autoWidth = tempCell.getValueByComment("auto-width");
			
			String aHeight = tempCell.getValueByComment("auto-height");
			if(aHeight != null)
				autoHeight = tempCell.getValueByComment("auto-height");
			
			String dHeight = tempCell.getValueByComment("default-height");
			if(dHeight != null)
				defaultHeight = tempCell.getValueByComment("default-height");
		}
	
		// Must run before the scans: it fills fieldsMap and repeatFieldNames, from which the field
		// pattern is built.
		XLSTransUtils.initDataSource(fieldsMap, repeatFieldNames, dataSource);
		// 获取正则表达式
		findStringsPattern = XLSTransUtils.getFindStringsExpr(repeatFieldNames);
	
		final int row_size = sheet.getRowCount();

		// Part boundaries are 0, each row whose column A cell has report-break "true", and the row
		// count; 20 rows with a break at row 8 give [0, 8, 20], that is parts 0-8 and 8-20.
		final List<Object> rowParts = new ArrayList<Object>();
		rowParts.add(0);
		int rowCount = row_size;
		for (int i = 0; i < rowCount; i++) {
			final Cell cell = sheet.getCell(i, 0);
			if (cell != null) {
	
				if ("true".equals(cell.getValueByComment("report-break")))
					rowParts.add(i);
			}
		}
		rowParts.add(row_size);
		// 插入到数组中
		sheet.setRowParts(rowParts);
		// 添加页眉页脚信息
		addPageHeaderFooter(sheet, rd);
	
		// Hidden columns are taken from row 0 across the column count of the first part.
		int colCount = sheet.getColCount(((Integer) rowParts.get(0)).intValue(), ((Integer) rowParts.get(1)).intValue());

		for (int i = 0; i < colCount; i++) {
			Cell cell = sheet.getCell(0, i);
			if (cell != null) {
				String hvisible = cell.getValueByComment("h-visible");
				if (hvisible != null)
					hiddenColumns.put(i, hvisible);
			}
		}
	
		int splitSize = rowParts.size();
		// Each part gets its own content/table; clearing colRepeatInfo and the totals keeps repeat
		// spans and sizes from leaking into the next part.
		for (int page = 0; page < splitSize - 1; page++) {
			int r1 = (Integer) rowParts.get(page);
			int r2 = (Integer) rowParts.get(page + 1);
			colCount = sheet.getColCount(r1, r2);
			// 当进行新的页面扫描时，重复区的数据必须初始化
			colRepeatInfo.clear();
			totalHeight = 0;
			totalWidth = 0;

			// 添加主面板
			Element content = rd.addElement(new QName("content", ReportConstants.NS_RDL));
	
			Element table = content.addElement(new QName("table", ReportConstants.NS_RDL));
			if(!"".equals(imagePath))
				table.addAttribute("background", imagePath);
			// autoWidth and autoHeight default to "false", so both attributes are always written.
			if(!"".equals(autoWidth))
				table.addAttribute("autoWidth", autoWidth);
			if(!"".equals(autoHeight))
				table.addAttribute("autoHeight", autoHeight);
			if(!"".equals(defaultHeight))
				table.addAttribute("defaultHeight", defaultHeight);

			// 扫描表的列
			scanCols(table, r2 - r1, colCount, r1);
			scanRows(table, r2 - r1, colCount, r1);

			addFontStyle(table);
		}
	}
	/**
	 * 添加页眉页脚
	 * @param sheet
	 * @param rd
	 */
	private void addPageHeaderFooter(Worksheet sheet, Element rd) {
		// 添加页眉页脚
		final WorksheetOptions brdOptions = sheet.getWorksheetOptions();
		// 判断是否有页面设置
		if ((brdOptions != null) && (brdOptions.getPageSetup() != null)) {
			// 存在页眉页脚
			if (brdOptions.getPageSetup().getHeader() != null) {
				// The header becomes a content element placed before the report body.
				final Element header = rd.addElement(new QName("content", ReportConstants.NS_RDL));
				header.addAttribute("position", "report-before");
				String headerVal = brdOptions.getPageSetup().getHeader();
				// Line breaks are replaced by the literal text "&#10;".
				if(headerVal!=null&&headerVal.indexOf("\n")!=-1){
					headerVal= headerVal.replaceAll("\n", "&#10;");
				}
				header.addAttribute("value", headerVal);
			}
	
			if (brdOptions.getPageSetup().getFooter() != null) {
				// The footer becomes a content element placed after the report body, with line
				// breaks replaced as for the header.
				final Element footer = rd.addElement(new QName("content", ReportConstants.NS_RDL));
				footer.addAttribute("position", "report-after");
				String footerVal = brdOptions.getPageSetup().getFooter();
				if(footerVal!=null&&footerVal.indexOf("\n")!=-1){
					footerVal= footerVal.replaceAll("\n", "&#10;");
				}
				footer.addAttribute("value", footerVal);
			}
		}
	}
}
