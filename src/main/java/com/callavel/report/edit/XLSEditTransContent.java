/*
 * Turns each cell of a spreadsheet sheet into an RDL table cell element whose attributes come from
 * directives in the cell's comment: link, edit binding, spans, grouping, colours, background and
 * table flags. addTableItem runs once per row and, for repeated rows, adds a table-row only
 * outside a block bounded by rows reading "begin" and "end". The inBlock field carries that block
 * state from one call to the next, so rows must be passed in order. addCell creates the element,
 * then writes a group reference, an expression reference or static text, depending on whether the
 * cell lies in the vertically repeated cell list.
 */
package com.callavel.report.edit;

import com.callavel.report.ReportConstants;
import com.callavel.report.xls.XLSTransContent;
import com.callavel.report.xls.XLSTransUtils;
import com.callavel.xls.Cell;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**作用：xlsx转rdl-content样式*/
public class XLSEditTransContent extends XLSTransContent {
	/**
	 * Kept between addTableItem calls: a row reading "begin" turns it on and a row reading "end"
	 * turns it off.
	 */
	boolean inBlock = false;//行循环
	
	protected void addTableItem(Element content, int row, int col, int rowSpan,
			List<Cell> rowContainCells, String datasetID, int groupRowIndex,
			boolean isRepeatRow, int level1) {
		if (!isRepeatRow) {
			addTableColumn(content, row);
		} else {
			//工作表中存在两行标识begin和end，以此来设置<table-row>
			inBlock = this.updateBlockState(row, inBlock);
			// Example with begin at row 3 and end at row 5: row 3 turns the flag on and is
			// skipped, and row 4 is skipped. Row 5 turns it off but contains "end", so it is
			// skipped too. Row 6 gets a table-row, as does any row before the first begin.
			if (!inBlock && !rowContainsText(row, "end")) {
				addTableRow(content, row, col, rowSpan, rowContainCells, datasetID, groupRowIndex, level1);//出块后增加<table-row>标签
			}
		}
	}
	
	/**加入cell元素 */
	@Override
	protected Element addCell(Element contentSet, int row, int col,
			List<Cell> rowContainCells, String datasetID, int groupRowIndex) {
		// The element is created before the null check, so an empty spreadsheet cell still yields
		// a table cell, and addStyle runs on both branches.
		Element cell = addEmptyCell(contentSet, row, col);
		Cell xlsCell = sheet.getCell(row, col);
		if(xlsCell != null) {
			//超链接
			String xhtml = xlsCell.getValueByComment("html");
			if (xhtml != null) {
				try {
					//添加超链接信息
					Document xhtmlDoc = DocumentHelper.parseText(xhtml);
					Element xhtmlRoot = xhtmlDoc.getRootElement();
					if(xhtmlRoot.getName().equalsIgnoreCase("a")){
						String model = xhtmlRoot.attributeValue("model");
						String href = xhtmlRoot.attributeValue("href");
						String title =xhtmlRoot.attributeValue("title");
						if(model==null||model.equals("")){
							model = "window";
						}
						cell.addAttribute("a_model", model);
						cell.addAttribute("a_href", href);
						cell.addAttribute("a_title", title);
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
			
			//编辑标签
			String editStyle = xlsCell.getValueByComment("edit-style");
			if(editStyle!=null){
				String cellValue = XLSTransUtils.getCellStringValue(xlsCell, this.fieldsMap);
				if(cellValue != null){
					cell.addAttribute("edit-style",editStyle);
					// The value must contain a dot. substring(1) drops the first character, so
					// "$orders.amount" gives dataset "orders" and columnName "amount".
					String editFields[] = cellValue.split("\\.");
					cell.addAttribute("dataset", editFields[0].substring(1));
					cell.addAttribute("columnName", editFields[1]);
				}
				String position = xlsCell.getValueByComment("position");
				if (position != null) {
					cell.addAttribute("position", position);
				}
			}
			
			//类型
			cell.addAttribute("type", xlsCell.getType());
			
			//垂直折叠
			String vv = xlsCell.getValueByComment("v-visible");//垂直折叠的节点
			if (vv != null) {
				cell.addAttribute("v-visible", vv);
			}
			//水平折叠
			String hv = xlsCell.getValueByComment("h-visible");//水平折叠节点
			if (hv != null) {
				cell.addAttribute("h-visible", hv);
			}
			
			//color
			String color = xlsCell.getValueByComment("color");
			if (color != null) {
				cell.addAttribute("Color", color);
			}
			
			//bgcolor
			String bgColor = xlsCell.getValueByComment("bgColor");
			if (bgColor != null) {
				cell.addAttribute("bgColor", bgColor);
			}
			
			//枚举类型
			String mapping = xlsCell.getValueByComment("mapping");
			if (mapping != null) {
				cell.addAttribute("mapping", mapping);
			}
			
			//合并单元格(列合并)
			String colSpan = xlsCell.getValueByComment("colspan");
			// An explicit colspan comment wins. Otherwise the merged width is written only when it
			// is above 1, so a cell merged over 3 columns gets colspan "3".
			if (colSpan == null) {
				int cs = xlsCell.getColSpan();
				if (cs > 1) {
					colSpan = String.valueOf(cs);
				}
			}
			if (colSpan != null) {
				cell.addAttribute("colspan", colSpan);
			}
			
			//合并单元格(行合并)
			String rowSpan = xlsCell.getValueByComment("rowspan");
			if (rowSpan == null) {
				int rs = xlsCell.getRowSpan();
				if (rs > 1) {
					rowSpan = String.valueOf(rs);
				}
			}
			if (rowSpan != null) {
				cell.addAttribute("rowspan", rowSpan);
			}
			
			//分组显示
			String groupBreak = xlsCell.getValueByComment("group-break");
			if (groupBreak != null) {
				cell.addAttribute("groupbreak", groupBreak);
			}
			//折叠
			String collapse = xlsCell.getValueByComment("collapse");
			if (collapse != null) {
				cell.addAttribute("collapse", collapse);
			}
			
			String background = xlsCell.getBackGround();
			if(background != null){
				cell.addAttribute("background", background);
				if(!"originalsize".equals(xlsCell.getValueByComment("image-layout"))){
					// Both sizes are divided by 0.75, so a width of 75 is written as "100.0". The
					// size is left out when image-layout is "originalsize".
					cell.addAttribute("background-width", String.valueOf(sheet
							.getCellWidth(row, col) / 0.75));				
					cell.addAttribute("background-height", String.valueOf(sheet
							.getCellHeight(row, col) / 0.75));
				}
			}
			
			String calculate = xlsCell.getValueByComment("calculate");
			if(calculate != null){
				cell.addAttribute("calculate", calculate);
			}
			
			//是否独立一张表
			String individualTable = xlsCell.getValueByComment("individual-table");
			if(individualTable != null){
				// Set on the enclosing content element rather than on the cell, so one flagged
				// cell marks the whole set.
				contentSet.addAttribute("individualTable", individualTable);
			}
			
			
			//处理object
			String object = xlsCell.getValueByComment("object");
			// Object cells get only a report-object child. They skip default-value, report-data,
			// the ref logic and the ref-based index.
			if (object != null) {
				Element obj = DocumentHelper.createElement(new QName("report-object",ReportConstants.NS_RDL));
				obj.addAttribute("path", object);
				cell.add(obj);
				
			} else {
				String defaultVal = xlsCell.getValueByComment("default-value");
				if (defaultVal != null) {
					cell.addAttribute("default-value", defaultVal);
				}
				
				Element data = DocumentHelper.createElement(new QName("report-data",ReportConstants.NS_RDL));
				cell.add(data);
				String value = XLSTransUtils.getCellStringValue(xlsCell, this.fieldsMap);
				
				//垂直扩展
				if (rowContainCells != null && rowContainCells.size() > 0) {
					List<Cell> cells = rowContainCells;
					int index = cells.indexOf(xlsCell);
					
					if(index >= 0){
						//处理分组
						boolean isGroup = XLSTransUtils.isGroup(value);
						
						boolean isGroupH = XLSTransUtils.isGroupH(value);
						
						// Group cells receive the repeat ID as their span in place of a count,
						// which propagateBorders later counts as a span of one.
						if(isGroup || isGroupH){
							if(isGroup){
								cell.addAttribute("rowspan", getRepeatID(row, col));
							}else{
								cell.addAttribute("colspan", getRepeatID(row, col));
							}
							cell.addAttribute("ref", "$" + getVariantID(row,col));
						}else{
							//处理主数据集
							
							//处理字段
							boolean isMaster = xlsCell.getValueByComment("is-master-dataset") != null ||
											   xlsCell.getValueByComment("master-dataset") != null;
							if(isMaster){
								cell.addAttribute("ref", "$" + getVariantID(row, col));
							}else{
								String repeatFieldID = XLSTransUtils.getRepeatFieldID(value);
								cell.addAttribute("ref", repeatFieldID);
							}
							
						}
						
						
						
					}
					else if (XLSTransUtils.isExpr(value)) {
						// An expression outside the repeated list defaults v-group to the range of
						// the repeated cells and h-group to the range of the column repeat cells.
						// A v-group or h-group comment overrides either range.
						List<Cell> calCells = colRepeatInfo.getRepeat(col, row);
						String vr = getCalcRange(cells, groupRowIndex);
						
						String vGroup = xlsCell.getValueByComment("v-group");
						if (vGroup != null) {
							cell.addAttribute("v-group", vGroup);
						}else {
							cell.addAttribute("v-group", vr);
						}
						String hr = getCalcRange(calCells);
						String hGroup = xlsCell.getValueByComment("h-group");
						if (hGroup != null) {
							cell.addAttribute("h-group", hGroup);
						}else {
							cell.addAttribute("h-group", hr);
						}
						
						value = this.getExpr(value, datasetID, calCells);
						cell.addAttribute("ref", value);
					}
					else {
						//静态文本
						if (value != null) {
							// With isOverridePrint set, static text is dropped and the report-data
							// child stays empty.
							if(!isOverridePrint){
								data.addText(value);
							}
						}
					}
					
				}
				else {
					//横向扩排
					if (XLSTransUtils.isGroupH(value) || XLSTransUtils.isSelectH(value)) {
						cell.addAttribute("colspan", getRepeatID(row, col));
						cell.addAttribute("ref", "$" + getVariantID(row,col));
					}
					else if (XLSTransUtils.isExpr(value)) {
						//垂直分组
						List<Cell> calcCells = colRepeatInfo.getRepeat(col, row);//获取重复区域的集合
						
						// Without a vertical repeat, the expression covers every row, marked
						// "$ALL".
						cell.addAttribute("v-group", "$ALL");
						
						String hr = getCalcRange(calcCells);
						//水平分组编程
						String hGroup = xlsCell.getValueByComment("h-group");
						if (hGroup != null) {
							cell.addAttribute("h-group", hGroup);
						}else {
							cell.addAttribute("h-group", hr);
						}
						
						// Only a null row list, not an empty one, combined with column repeat
						// cells takes the master dataset from the horizontal repeat lists. That
						// case also marks the cell as belonging to the horizontal region.
						if (rowContainCells == null && calcCells != null) {
							List<List<Cell>> hDatasetCells = getHRepeatCellsList(calcCells);
							String master = XLSTransUtils.getMasterDatasetID(null, hDatasetCells, fieldsMap);
							String calcValue = this.getExpr(value, master, null);
							cell.addAttribute("ref", calcValue);
							cell.addAttribute("belong", "horizontal");//公式的指令存在水平方向区域内
						}
						else {
							value = this.getExpr(value, datasetID, calcCells);
							cell.addAttribute("ref", value);
						}
						
						
					}else {
						
						//静态文本
						if (value != null) {
							if(!isOverridePrint){
								data.addText(value);
							}
						}
					}
				}
				// The index is one-based, so column 0 becomes "1".
				if (cell.attributeValue("ref") != null) {
					//设置索引位置
					cell.addAttribute("index", String.valueOf(col + 1));
				}
				
			}
			//左侧单元格存在合并区域时设置索引位置
			Cell master = sheet.getMasterCell(row, col - 1);
			if (master != null) {
				cell.addAttribute("index", String.valueOf(col + 1));
			}
			
			//设置表头属性
			String tableHeader = xlsCell.getValueByComment("table-header");
			// These flags are only ever set to "true" on the content element and never cleared, so
			// one matching cell is enough.
			if("true".equalsIgnoreCase(tableHeader)){
				contentSet.addAttribute("tableheader", "true");
			}
			//设置表尾
			String tableFooter = xlsCell.getValueByComment("table-footer");
			if("true".equalsIgnoreCase(tableFooter)){
				contentSet.addAttribute("tablefooter", "true");
			}
			//设置页码
			String pagebreak = xlsCell.getValueByComment("page-break");
			if("true".equalsIgnoreCase(pagebreak)){
				contentSet.addAttribute("pagebreak", "true");
			}
		}else{
			//空的xls cell，需要产生rdl cell节点。解析这种空的xlsCell在解析样式表时,根据master_cell的col_span设置是单个还是多个
			int colspan = 1;
			// An empty cell covered by a merged region takes the colspan of that region's master
			// cell.
			Cell master = sheet.getMasterCell(row, col);
			if ( master != null) {
				colspan = master.getColSpan();
			}
			if (colspan > 1) {
				cell.addAttribute("colspan", String.valueOf(colspan));
			}
		}
		
		addStyle(cell, row, col);
		
		return cell;
	}
	
	/**检测行是否含$begin、$end来判断单元格是否在其中 。
	 * @return boolean 当其为true时，单元格在$begin 、$end之间;为false时在其之外
	 * */
	private boolean updateBlockState(int row,boolean isStart){
		// Outside a block only "begin" is checked, and inside only "end". A row holding both
		// therefore just opens the block.
		if (!isStart) {
			if (rowContainsText(row, "begin")) {
				isStart = true;
			}
		}else {
			if (rowContainsText(row, "end")) {
				isStart = false;
			}
		}
		return isStart;
	}
	
	/**检测行是否包含特定指令
	 * @return true 含特定指令 | false 不含*/
	private boolean rowContainsText(int row,String text){
		boolean isContain = false;
		int colCount = sheet.getColCount();
		for(int col=0;col<colCount;col++){
			Cell xlsCell = sheet.getCell(row, col);
			if(xlsCell != null){
				String value = xlsCell.getValue();
				// The whole trimmed value is compared, ignoring case, so " END " matches "end" but
				// "the end" does not. The scan stops at the first match.
				if(value!=null && value.trim().equalsIgnoreCase(text)){
					isContain = true;
					break;
				}
			}
		}
		return isContain;
	}
}
