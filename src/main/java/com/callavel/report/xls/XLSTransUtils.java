/*
 * Static helpers that interpret an Excel report template's cell text and geometry. initDataSource
 * fills the field-path map that getCellStringValue uses to turn plain data-field cells into
 * "=dataset.field" expressions, while formulas pass through unchanged. Anchored, case-insensitive
 * keyword tests recognise the select/selectv/selecth and group/groupv/grouph repeat forms,
 * optionally prefixed by a dataset id. String parsers pull dataset ids, field ids and
 * single-quoted conditions out of those forms. Worksheet walkers find repeat cells and measure how
 * far row or column spans extend.
 */
package com.callavel.report.xls;

import com.callavel.xls.Cell;
import com.callavel.xls.Worksheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class XLSTransUtils {

	public static class ScanRange {
		
	}
	
	/**
	 * Result of classifying one cell's repeat keywords; the four flags are set independently, so
	 * one object can report a vertical and a horizontal repeat at the same time.
	 */
	public static class CellRepeatInfo {
		Cell cell;
		
		/**
		 * 样本数据集
		 * */
		String dataSetID;
		
		/**
		 * 横向分组重复
		 * */
		boolean groupH;
		
		/**
		 * 横向自由重复
		 * */
		boolean selectH;
		
		/**
		 * 纵向分组重复
		 * */
		boolean group;
		
		/**
		 * 纵向自由重复
		 * */
		boolean select;
		
		List<CellRepeatInfo> children = new ArrayList<CellRepeatInfo>();
		
		/**
		 * 重复是分组或者自由重复
		 * */
		boolean isRepeat() {
			
			return this.isVertical() || this.isHorizontal();
		}
		
		boolean isHorizontal() {
			return selectH || groupH;
		}
		
		boolean isVertical() {
			return select || group;
		}
		
		/**
		 * Row-wise scans look for vertical repeats (select, group) and column-wise scans for
		 * horizontal ones (selectH, groupH).
		 */
		boolean isRepeatFor(boolean rowWise) {
			if (rowWise) {
				return this.isVertical();
			} else {
				return this.isHorizontal();
			}
		}
		
		void reset() {
			this.cell = null;
			this.dataSetID = null;
			this.groupH = false;
			this.selectH = false;
			this.group = false;
			this.select = false;
		}
		
		/**
		 * Copies the cell, the dataset id and the flags; children is not copied, and reset leaves
		 * it alone too, so each object keeps its own list.
		 */
		void copyFrom(CellRepeatInfo other) {
			this.cell = other.cell;
			this.dataSetID = other.dataSetID;
			this.groupH = other.groupH;
			this.selectH = other.selectH;
			this.group = other.group;
			this.select = other.select;
		}
	}
	
	/**
	 * Classifies the text from getCellStringValue, so a formula is tested before the value;
	 * returns null when none of the four keyword tests match.
	 */
	private static CellRepeatInfo getRepeatInfo(Cell cell, HashMap<String, String> dbFieldMapping) {
		String cellText = getCellStringValue(cell, dbFieldMapping);
		boolean isRepeat = isSelect(cellText);
		boolean isRepeatH = isSelectH(cellText);
		boolean isGroupRepeat = isGroup(cellText);
		boolean isGroupRepeatH = isGroupH(cellText);
		
		if (!isRepeat && !isRepeatH && !isGroupRepeat && !isGroupRepeatH) 
			return null;
		
		CellRepeatInfo result = new CellRepeatInfo();
		result.select = isRepeat;
		result.selectH = isRepeatH;
		result.group = isGroupRepeat;
		result.groupH = isGroupRepeatH;
		// The dataset id is the text before the first dot, e.g. "emp.group(deptID)" gives "emp";
		// with no dot it stays null.
		int index = cellText.indexOf(".");
		if (index != -1) {
			result.dataSetID = cellText.substring(0, index);
		}
		result.cell = cell;
		return result;
	}
	
	static int chooseByFlag(int n1, int n2 , boolean flag){
		return flag? n1:n2;
	}
	
	/**
	 * Each regex match is added unless already present, so the list keeps first-seen order without
	 * duplicates.
	 */
	public static void addFieldByExpr(List<String> fieldList, String expr, String reg) {
		Pattern pt = Pattern.compile(reg);
		
		Matcher mt = pt.matcher(expr);
		
		while (mt.find()) {
			String fieldName = mt.group();
			if (!fieldList.contains(fieldName))
				fieldList.add(fieldName);
		}
	}
	
	/**
	 * 将数据字段路径转换为“=数据集ID.字段名”形式的表达式，找不到对应字段时原样返回
	 * */
	public static String convertDataField(String strValue, HashMap<String, String> dbFieldMapping){
		// Map keys (data(...) paths) are looked up first, and text that already equals a mapped
		// value is accepted as is. Example: if "data(emp)/rst/row/nm" maps to "emp.name", both
		// that path and "emp.name" give "=emp.name"; any other text comes back unchanged.
		String fieldName = dbFieldMapping.get(strValue);
		if (fieldName == null) {
			if (dbFieldMapping.values().contains(strValue)) {
				fieldName = strValue;
			}
		}
		if (fieldName != null) {
			return "=" + fieldName;
		} else {
			return strValue;
		}
	}
	
	/**
	 * Keeps the text after the first dot, so "emp.name" gives "name"; with no dot, indexOf gives
	 * -1 and the whole string is kept.
	 */
	public static String deleteFieldDataSetID(String field) {
		String result = field.substring(field.indexOf(".") + 1);
		return result;
	}
	
	/**
	 * A non-empty formula always wins; only a null or empty formula falls back to the converted
	 * value.
	 */
	public static String getCellStringValue(Cell cell, HashMap<String, String> dbFieldMapping) {
		String result = cell.getFormula();
		if (result == null || result.length() == 0) {
			result = convertDataField(cell.getValue(), dbFieldMapping);
		}
		return result;
	}
	
	/**
	 * 获得十字交叉格的值，如果没有，则返回 null;
	 * */
	public static Cell getCrossCell(Cell cell1, Cell cell2) {
		if (cell1.getSheet() == cell2.getSheet()) {
			return cell1.getSheet().getCell(cell1.getRowNum(), cell2.getColNum());
		} else {
			return null;
		}
	}
	
	/**
	 * Only the first cell of each list is used; a null or empty list on either side gives null.
	 */
	public static Cell getCrossCell(List<Cell> cellList1, List<Cell> cellList2) {
		Cell v1 = null, v2 = null;
		if (cellList1 != null && cellList1.size() > 0)
			v1 = cellList1.get(0);
		if (cellList2 != null && cellList2.size() > 0)
			v2 = cellList2.get(0);
		if (v1 != null && v2 != null) {
			return getCrossCell(v1, v2);
		} else {
			return null;
		}
	}
	
	/**
	 * 获得自由重复或分组重复的语义 expr 中的 dataFilter 部分。
	 */
	public static String getDataFilter(String expr) {
		// Group forms need at least two quoted parts and select forms need one; in both cases the
		// first quoted part is the filter, and an empty one becomes null. Example:
		// "emp.group(deptID,'age>3','x')" and "emp.select('age>3')" both give "age>3".
		String[] groupConditions = getGroupCondition(expr);
		if ((isGroup(expr) || isGroupH(expr))
				&& groupConditions.length > 1) {
			return "".equals(groupConditions[0])?null:groupConditions[0];
		} else if ((isSelect(expr) || isSelectH(expr))
				&& groupConditions.length > 0) {
			return "".equals(groupConditions[0])?null:groupConditions[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Scans every non-empty row of the sheet across all its columns; only cells whose converted
	 * text starts with = contribute their regex matches.
	 */
	public static ArrayList<String> getFields(Worksheet sheet, int firstColumn, int lastColumn, int startRow,
			int rowRange, HashMap<String, String> dbFieldMapping, String reg) {
		ArrayList<String> result = new ArrayList<String>();
		int maxRowCount = sheet.getRowCount(); 
		int maxColumnCount = sheet.getColCount(); 
		
		for (int i = 0; i < maxRowCount; i++) {
			if (!sheet.isEmptyRow(i)) {
				for (int j = 0; j < maxColumnCount ; j++) {
					Cell cell = sheet.getCell(i, j);
					if (cell != null) {
						String strVal = getCellStringValue(cell, dbFieldMapping);
						if (isExpr(strVal)) {
							addFieldByExpr(result, strVal, reg);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 返回如“data(jupManage)/rst/permission:permission”中的字段名 permission
	 * */
	public static String getFieldName(String fieldDefine) {
		int index = fieldDefine.indexOf(":");
		return fieldDefine.substring(index + 1);
	}
	
	/**
	 * Joins the names into a word-bounded alternation and then escapes every dot: ["emp.name",
	 * "id"] gives \bemp\.name\b|\bid\b, and an empty list gives "".
	 */
	public static String getFindStringsExpr(List<String> list) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			result.append(String.format("\\b%s\\b", list.get(i)));
			if (i < list.size() - 1) {
				result.append("|");
			}
		}
		
		return result.toString().replaceAll("\\.", "\\\\.");
	}
	
	/**
	 * Greedy \(.*\) takes the text from the first '(' to the last ')', or the whole text when
	 * there are none. Everything up to the first comma is dropped, and only the single-quoted
	 * pieces after it are returned, with their quotes stripped. Example:
	 * "emp.group(deptID,'a','b')" gives ["a","b"]; with no comma nothing is dropped; with no
	 * quotes the array is empty.
	 */
	public static String[] getGroupCondition(String groupExpr) {
		  Pattern pattern = Pattern.compile("\\(.*\\)"); 
		  Matcher matcher = pattern.matcher(groupExpr); 
		  if (matcher.find()) {
			  String str = matcher.group();
			  groupExpr = str.substring(1, str.length() - 1);
		  }
		  
		  groupExpr = groupExpr.substring(groupExpr.indexOf(",") + 1);
		  List<String> list = new ArrayList<String>();
		  
		  if (groupExpr.length() > 0) {
			  pattern = Pattern.compile("\\\'.*?\\\'"); 
			  matcher = pattern.matcher(groupExpr); 
			  String str;
			  while (matcher.find()) {
				  str = matcher.group();
				  list.add(str.substring(1, str.length() - 1));
			  }
			  
		  } 
		  
		  return list.toArray(new String[list.size()]);
	}
	
	/**
	 * group(f1, f2, ...) or group() option?(condition)
	 * */
	public static String getGroupID(String groupExpr) {
		if (!isGroup(groupExpr) && !isGroupH(groupExpr))
			return null;
		return getRepeatFieldID(groupExpr);
	}

	/**
	 * 主样本ID是主表最近的一个重复格的对应数据集
	 * */
	public static String getMasterDatasetID(List<Cell> listRepeatCellH, 
			List<List<Cell>> listRepeatCell, HashMap<String, String> dbFieldMapping) {
		// Horizontal repeat cells come first, followed by each vertical list in order; the first
		// cell of this combined list supplies the base dataset id.
		List<Cell> allRepeatCells = new ArrayList<Cell>();
		if (listRepeatCellH != null)
			allRepeatCells.addAll(listRepeatCellH);
		if (listRepeatCell != null)
			for (int i = 0; i < listRepeatCell.size(); i++)
				allRepeatCells.addAll(listRepeatCell.get(i));
		
		// At least one repeat cell must be passed, since get(0) runs unconditionally.
		String result = getRepeatDataSetID(getCellStringValue(allRepeatCells.get(0), dbFieldMapping));
		Boolean nested = true;
		String predecessorDatasetId = "";
		
		// 重复格的数据集ID依次一样，则是嵌套重复。
		if (allRepeatCells.size() > 1) {
			String strValue = "";
			Cell repeatCell;
			for (int i = 0; i < allRepeatCells.size(); i++) {
				repeatCell = allRepeatCells.get(i);
				strValue = getCellStringValue(repeatCell, dbFieldMapping);
				if ("".equals(predecessorDatasetId)) {
					predecessorDatasetId = getRepeatDataSetID(strValue);
				}
				if (!predecessorDatasetId.equals(getRepeatDataSetID(strValue))) {
					nested = false;
				};
				predecessorDatasetId =   getRepeatDataSetID(strValue);
			}
		}
		
		if (allRepeatCells.size() > 0) {
			
			Cell firstRepeatCell;
			String repeatIDBase = result;
			String repeatFieldID;
			// A cell whose is-master-dataset comment is "true" (in any case), or any cell when the
			// repeats are not nested, returns its own dataset id at once, so without nesting the
			// first cell decides. Otherwise each group cell appends its field id:
			// emp.group(deptID) followed by emp.select() gives "emp_deptID".
			for (int i = 0; i < allRepeatCells.size(); i++) {
				firstRepeatCell = allRepeatCells.get(i);
				result = getCellStringValue(firstRepeatCell, dbFieldMapping);
				//					用户指定了主数据集。
				if ("true".equalsIgnoreCase(firstRepeatCell.getValueByComment("is-master-dataset"))
						//					重复格的数据集不一致，不是嵌套重复。
						|| !nested) {
					return getRepeatDataSetID(result);
				} else {
					repeatFieldID = getRepeatFieldID(result);
					if (isGroupH(result) || isGroup(result)) {
						repeatIDBase += "_" + repeatFieldID;
					}
				}
			}
			result = repeatIDBase;
		}

		return result;
	}
	
	/**
	 * A main-dataset comment on the cell at the first cell's row and the last cell's column takes
	 * priority. Without one, the id is read from the first cell's text, or from the last cell's
	 * when the first is null; with both null, an empty string comes back.
	 */
	public static String getRepeatDataSetID(Cell firstRepeatCell, Cell lastRepeatCell, HashMap<String, String> dbFieldMapping) {
		String result = null;
		if (firstRepeatCell != null && lastRepeatCell != null) {
			Cell crossCell = getCrossCell(firstRepeatCell, lastRepeatCell);
			if (crossCell != null)
				result = crossCell.getValueByComment("main-dataset");
		}
		if (result == null) {
			String strVal = "";
			if (firstRepeatCell != null)
				strVal = getCellStringValue(firstRepeatCell, dbFieldMapping);
			else if (lastRepeatCell != null)
				strVal = getCellStringValue(lastRepeatCell, dbFieldMapping);
			result = getRepeatDataSetID(strVal);
		}
		return result;
	}
	
	public static String getRepeatDataSetID(List<Cell> listRepeatCellH,
			List<Cell> listRepeatCell, HashMap<String, String> dbFieldMapping) {
		Cell firstRepeatCell = null, lastRepeatCell = null;
		if (listRepeatCellH != null && listRepeatCellH.size() > 0)
			firstRepeatCell = listRepeatCellH.get(0);
		if (listRepeatCell != null && listRepeatCell.size() > 0)
			lastRepeatCell = listRepeatCell.get(0);
			
		return getRepeatDataSetID(firstRepeatCell, lastRepeatCell, dbFieldMapping);
	}
	
	/**
	 * 返回如“emp.group(departmentID)”中的“emp”
	 * */
	public static String getRepeatDataSetID(String fieldDefine) {
		if (fieldDefine == null || "".equals(fieldDefine.trim())) {
			return fieldDefine;
		} else {
			String fieldDefine2 = fieldDefine.trim();
			int index = fieldDefine2.indexOf(".");
			return fieldDefine2.substring(0, index);
		}
		
	}
	
	/**
	 * Reads a condition like "emp.deptID=dept.id": index 0 gets "emp" (before the first dot) and
	 * index 1 gets "dept" (between = and the next dot). Null or empty input leaves both entries
	 * null.
	 */
	public static String[] getConditionDataSetIDs(String dataSetCondition) {
		String[] datasetIds = new String[2];
		if (dataSetCondition != null && ! "".equals(dataSetCondition)) {
			datasetIds[0] = dataSetCondition.substring(0, dataSetCondition.indexOf("."));
			datasetIds[1] = dataSetCondition.substring(dataSetCondition.indexOf("=") + 1, dataSetCondition.indexOf("."
					,dataSetCondition.indexOf("=")));
		}
		return datasetIds;
	}
	
	/**
	 * Drops the dataset prefix from the field found in the parentheses, so "group(emp.deptID)"
	 * gives "deptID".
	 */
	public static String getRepeatFieldID(String fieldDefine) {
		String result = getRepeatFieldIDWithDataSet(fieldDefine);
		if (result != null) {
			int index = result.indexOf(".");
			if (index != -1)
				result = result.substring(index + 1, result.length());
		}

		return result.trim();
	}
	
	/**
	 * 返回如“group(emp.departmentID)”中的“emp.departmentID”，
	 * 括号中没有字段时原样返回。
	 * */
	public static String getRepeatFieldIDWithDataSet(String fieldDefine) {
		String result = fieldDefine;
		// Matches the first token after an opening parenthesis that is followed by a comma (group
		// 1) or a closing parenthesis (group 2), and the loop keeps whichever matched. The token
		// needs at least two word characters, optionally split by one dot.
		Pattern pattern = Pattern.compile("\\([ ]*(\\w+\\.?\\w+)[ ]*\\,|\\([ ]*(\\w+\\.?\\w+)[ ]*\\)");  
		Matcher matcher = pattern.matcher(fieldDefine); 
		if (matcher.find()) {
			for (int i = 1; i <= 2; i++) {
				result = matcher.group(i);
				if (result != null)
					break;
			}
		}

		return result.trim();
	}

	public static int getRepeatRange(Worksheet sheet, int start, boolean rowWise,
			int rowRange, int colCount, int startRow) {
		if (rowWise) {
			return getRowRepeatRange(sheet, start, rowRange, colCount, startRow);
		} else {
			return getColRepeatRange(sheet, start, rowRange, colCount, startRow);
		}
	}
	
	/**
	 * 从开始行起，按各单元格的跨行数求重复范围的结束行（不含）。
	 * @param sheet worksheet
	 * @param startRow 开始行
	 * @param rowRange 最多扫描的行数
	 * @param colCount 扫描的列数
	 * @param startColumn 不参与计算
	 * @return 重复范围的结束行
	 */
	public static int getRowRepeatRange(Worksheet sheet, int startRow, int rowRange, int colCount, int startColumn) {
		// The end starts one past startRow and grows whenever a cell's rowSpan reaches further;
		// scanning goes on while r is below both that end and startRow + rowRange. Example:
		// startRow 3 with a 2-row cell in row 3 sets the end to 5, and a 3-row cell in row 4 sets
		// it to 7, so rows 5 and 6 are scanned too. With no cells the result is startRow + 1.
		int repeatRange = startRow + 1, r = startRow;
		 
		
		while (r < rowRange + startRow && r < repeatRange) {
			if (!sheet.isEmptyRow(r)){
				for (int c = 0; c < colCount; c++) {
					Cell cell = sheet.getCell(r, c);
					if (cell != null) {
						repeatRange = r + cell.getRowSpan() > repeatRange? r + cell.getRowSpan(): repeatRange;
					}
				}
			}
			r++;
		}
		
		return repeatRange;
	}
	
	/**
	 * 从开始列起，按各单元格的跨列数求重复范围的结束列（不含）。
	 * @param sheet worksheet
	 * @param startColumn 开始列
	 * @param rowRange 扫描的行数
	 * @param colCount 扫描的列上限
	 * @param startRow 扫描的第一行
	 * @return 重复范围的结束列
	 */
	public static int getColRepeatRange(Worksheet sheet, int startColumn, int rowRange, int colCount, int startRow) {
		// The same growth rule runs along columns, using colSpan and stopping at colCount as an
		// absolute column index; each column is read over rows startRow to startRow + rowRange -
		// 1, and empty rows are skipped.
		int repeatRange = startColumn + 1,  c = startColumn;
		while (c < colCount && c < repeatRange) {
			for (int r = startRow; r < (startRow + rowRange); r++) {
				if (!sheet.isEmptyRow(r)){
					Cell cell = sheet.getCell(r, c);
					if (cell != null) {
						repeatRange = c + cell.getColSpan() > repeatRange? c + cell.getColSpan(): repeatRange;
					}
				}
			}
			c++;
		}
		
		return repeatRange;
	}

	/**
	 * 得到给定地址 worksheet的 字段跨度。所有字段中最长的为该行或列的跨度
	 * */
	public static int getSpan(Worksheet sheet, int startRow, int firstColumn, int lastColumn, boolean rowWise) {
		// Row-wise, it reads row startRow over columns firstColumn to lastColumn - 1 and keeps the
		// largest rowSpan. Otherwise it reads column startRow over those row numbers and keeps the
		// largest colSpan. Cells whose raw value is a repeat keyword are skipped, and the result
		// is at least 1.
		int result = 1;
		Cell cell;
		for (int c = firstColumn; c < lastColumn; c++) {
			if (rowWise){
				cell = sheet.getCell(startRow, c);
			} else {
				cell = sheet.getCell(c, startRow);
			}
			
			if (cell != null && !isRepeatCell(cell.getValue())) {
				result = Math.max(rowWise? cell.getRowSpan(): cell.getColSpan(), result);
			}
		}
		return result;
	}

	/**
	 * 格式化横纵向对齐。
	 * */
	public static String getTextAlign(String textAlign) {
		if (textAlign != null && textAlign.length() > 0) {
			return textAlign.toLowerCase();
		}
		
		return null;
	}

	/**
	 * 建立字段路径 data(数据集ID)/路径/字段路径 到 数据集ID.字段名 的映射，并收集字段列表
	 * */
	public static void initDataSource(HashMap<String, String> dbFieldMapping, List<String> dataFields, Element dataSourceXML) {
		// Each child of dataSourceXML is a dataset with id and path attributes, and each of its
		// children is a field. Example: dataset id "emp", path "rst/row" and field <name
		// path="nm"/> map "data(emp)/rst/row/nm" to "emp.name".
		List<Element> datasets = dataSourceXML.elements();
		String dataSetName;
		String path;
		String field, key, value;
		List<Element> fieldList;
		for(Element dataset:datasets){
			dataSetName = dataset.attributeValue("id");
			path = dataset.attributeValue("path");
			fieldList = dataset.elements();
			
			for(Element field2:fieldList){
				field = field2.attributeValue("path");
				key = String.format("data(%s)/%s/%s", dataSetName, path, field);
				value = String.format("%s.%s", dataSetName, field2.getName());

				dbFieldMapping.put(key, value);
				// dataFields receives every value, duplicates included, while a repeated key in
				// the map keeps only the last value.
				dataFields.add(value);
			}
		}
	}

	/**
	 * True only for trimmed text that starts with = and has at least one more character; "=" alone
	 * is false.
	 */
	public static boolean isExpr(String value) {
		if (value != null) {
			String val2 = value.trim();
			return val2.length() > 1 && "=".equals(val2.substring(0, 1));  
		} else {
			return false;
		}
		
	}

	/**
	 * 是否是纵向分组格式：
	 * <p>数据集ID.group(f1,f2,...) 或 数据集ID.groupv(f1,f2,...)，数据集ID可省略
	 * 
	 * <p>关键字不区分大小写。
	 * */
	public static boolean isGroup(String value) {
		if (value != null) {
			// The word boundary keeps group from matching groupv or grouph text, so grouph is
			// never vertical. A dataset prefix needs at least two characters: "emp.group(x)"
			// matches, "e.group(x)" does not, and text starting with = never matches.
			String reg = "^[a-zA-Z_]\\w+\\.\\bgroup\\b|^\\bgroup\\b|^[a-zA-Z_]\\w+\\.\\bgroupv\\b|^\\bgroupv\\b";
			Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE); 
			Matcher m = p.matcher(value); 
			return m.find();
		} else {
			return false;
		}
	}
	
	/**
	 * 是否是横向分组格式：
	 * <p>数据集ID.grouph(f1,f2,...)，数据集ID可省略
	 * 
	 * <p>关键字不区分大小写。
	 * */
	public static boolean isGroupH(String value) {
		if (value != null) {
			String keyword = "\\bgrouph\\b";
			String reg = "^[a-zA-Z_]\\w+\\." + keyword + "|^" + keyword;
			Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE); 
			Matcher m = p.matcher(value); 
			return m.find();
		} else {
			return false;
		}
	}


	/**
	 * 是否是纵向自由格式：
	 * <p>数据集ID.select optional(condition)
	 * 
	 * <p>or <p>数据集ID.selectv optional(condition)
	 * 
	 * <p>or <p>select optional(condition)
	 * 
	 * <p>or <p>selectv optional(condition)
	 * 
	 * <p>关键字不区分大小写。
	 * */
	public static boolean isSelect(String value) {
		if (value != null) {
			// Same shape as isGroup, for select and selectv; selecth fails the word boundary here.
			String reg = "^[a-zA-Z_]\\w+\\.\\bselect\\b|^\\bselect\\b|^[a-zA-Z_]\\w+\\.\\bselectv\\b|^\\bselectv\\b";
			Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE); 
			Matcher m = p.matcher(value); 
			return m.find();
		} else {
			return false;
		}
	}
	
	/**
	 * 是否是横向自由格式：
	 * <p>数据集ID.selecth (optional)(condition)
	 * <p>selecth (optional)(condition)
	 * 
	 * <p>关键字不区分大小写。
	 * */
	public static boolean isSelectH(String value) {
		if (value != null) {
			String keyword = "\\bselecth\\b";
			String reg = "^[a-zA-Z_]\\w+\\." + keyword + "|^" + keyword;
			Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE); 
			Matcher m = p.matcher(value); 
			return m.find();
		} else {
			return false;
		}
	}
	
	/**
	 * 重复格有自由重复和分组重复。分组重复指：数据集.groupv 或简写为：groupv
	 * */
	public static boolean isRepeatCell(String value) {
		if (value != null) {
			// Union of the six keyword patterns, so it is true exactly when isSelect, isSelectH,
			// isGroup or isGroupH is true.
			String reg = "^[a-zA-Z_]\\w+\\.\\bselect\\b|^\\bselect\\b|^[a-zA-Z_]\\w+\\.\\bselectv\\b|^\\bselectv\\b|^[a-zA-Z_]\\w+\\.\\bselecth\\b|^\\bselecth\\b|^[a-zA-Z_]\\w+\\.\\bgroup\\b|^\\bgroup\\b|^[a-zA-Z_]\\w+\\.\\bgroupv\\b|^\\bgroupv\\b|^[a-zA-Z_]\\w+\\.\\bgrouph\\b|^\\bgrouph\\b";
			Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE); 
			Matcher m = p.matcher(value); 
			return m.find();
		} else {
			return false;
		}
	}

	/**
	 * 扫描重复格。
	 * */
	public static boolean scanRepeatCell(Worksheet sheet, int range, int first,
			int last, HashMap<String, String> dbFieldMapping, boolean rowWise, CellRepeatInfo result) {
		
		int row;
		int col;
		// Walks positions first to last - 1. Row-wise, the position is the row and range is the
		// fixed column; otherwise range is the row and the position is the column. Empty rows are
		// skipped only row-wise. The first cell repeating in the scanned direction is copied into
		// the caller's result and true is returned; on false, result is untouched.
		for (int i = first; i < last; i++) {
			row = chooseByFlag(i, range, rowWise);
			col = chooseByFlag(range, i, rowWise);

			if (!rowWise || !sheet.isEmptyRow(row)){
				Cell tmpCell = sheet.getCell(row, col);
				if (tmpCell != null) {
					CellRepeatInfo tmpRpt = getRepeatInfo(tmpCell, dbFieldMapping);
					if (tmpRpt != null && tmpRpt.isRepeatFor(rowWise)) {
						result.copyFrom(tmpRpt);
						return true;
					}

				}
			}

		}
		return false;
	}

}
