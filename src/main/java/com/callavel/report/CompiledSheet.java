/*
 * Lays out one compiled report table as a grid of cells and then writes that grid through a
 * convertor. The owning CompiledTable supplies a vertical and a horizontal gather. prepare walks
 * their logical rows and columns, maps each to a real grid position, and resolves row and column
 * spans along with per-row flags, heights and widths. compile evaluates every placed cell and
 * hides rows or columns whose cells report themselves invisible. transform then emits column
 * definitions, header, footer and body sections and rows. The calls must run in this order,
 * because each one reads the arrays that the one before it filled.
 */
package com.callavel.report;

import com.callavel.report.convertor.ExcelConvertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class CompiledSheet {

	private CompiledTable table; // 所属Table

	private CompiledGather horizontalGather;
	private CompiledGather verticalGather;

	private int columnCount = 0; // 总列数
	private int rowCount = 0; // 总行数
	/**
	 * Widest visible row measured in physical cells, where a cell with colspan n counts n;
	 * transform uses it to decide how many column definitions to emit.
	 */
	private int maxColumns = 0; // 实际最大列数


	private CompiledCell[][] cells; // 表格数据
	private String[] rowHeights; // 行高
	private String[] columnWidths; // 列宽
	private String[] headerFlags;
	private String[] footerFlags;
	private String[] pageBreaks;
	private String[] keepWithNextFlags;
	private String[] individualTableFlags;
	private CompiledDimension[] columnDimensions; // 横向维度
	private CompiledDimension[] rowDimensions; // 纵向维度

	/**
	 * Every merged region found by prepare, in real coordinates with inclusive ends; transform
	 * checks it so that slots covered by a span are not padded with empty cells.
	 */
	private List<SpanRegion> spans = new ArrayList<SpanRegion>();

	static Logger logger = Logger.getLogger(CompiledSheet.class);

	/**
	 * Grid size comes from the gathers' virtual counts; a missing gather leaves that count at 0.
	 */
	public CompiledSheet(CompiledTable table) {
		this.table = table;
		this.horizontalGather = table.getHorizontalGather();
		this.verticalGather = table.getVerticalGather();
		if (this.verticalGather != null)
			rowCount = this.verticalGather.virtualCount();
		if (this.horizontalGather != null)
			columnCount = this.horizontalGather.virtualCount();
	}

	public void prepare() {
		// 初始化各数组
		cells = new CompiledCell[rowCount][columnCount];
		rowHeights = new String[rowCount];
		columnWidths = new String[columnCount];
		headerFlags = new String[rowCount];
		footerFlags = new String[rowCount];
		pageBreaks = new String[rowCount];
		keepWithNextFlags = new String[rowCount];
		individualTableFlags = new String[rowCount];
		columnDimensions = new CompiledDimension[columnCount];
		rowDimensions = new CompiledDimension[rowCount];

		int logicalColumn = 0;

		int logicColumn0Index = 0;
		// 记录展开的列的合并情况，在循环中使用
		int[] remainingRows = new int[horizontalGather.resultSize()]; // 剩余的合并行数，为1表示不合并
		Arrays.fill(remainingRows, 1);
		// 逐行处理
		for (int row = 0; row < verticalGather.resultSize(); row++) {
			CompiledDimension rowDimension = this.verticalGather
					.getDimension(row);
			TableRow rowEntity = (TableRow) rowDimension.getEntity();
			// Arrays are indexed by the real row from virtualPos, while the gather's
			// keep-with-next, page-break and individual-table lists are indexed by the logical
			// row.
			int realRow = this.verticalGather.virtualPos(row);
			int cellNum = 0; // 单元格数量

			rowDimensions[realRow] = rowDimension;
			// Hidden rows keep their dimension so later passes can test visibility, but they get
			// no height or flags and leave every rowspan countdown untouched.
			if (rowDimension.getVisible())// 如果可见才解析
			{
				rowHeights[realRow] = rowEntity.getAttributeValue("height", "19"); // 默认19

				headerFlags[realRow] = rowEntity.getAttributeValue("tableheader",
						"false");
				footerFlags[realRow] = rowEntity.getAttributeValue("tablefooter",
						"false");

				keepWithNextFlags[realRow] = this.verticalGather.getKeepWithNext().get(row);
				pageBreaks[realRow] = this.verticalGather.getPageBreaks().get(row);
				// A "true" from the gather wins; otherwise the row's own pagebreak attribute
				// decides.
				if (!"true".equalsIgnoreCase(pageBreaks[realRow])){
					pageBreaks[realRow] = rowEntity.getAttributeValue("pagebreak",
							"false");
				}
				individualTableFlags[realRow] = this.verticalGather
						.getIndividualTables().get(row);
				// The same rule applies here: the gather's "true" wins, and otherwise the row's
				// individualTable attribute decides.
				if (!"true".equalsIgnoreCase(individualTableFlags[realRow])){
					individualTableFlags[realRow] = rowEntity.getAttributeValue(
							"individualTable", "false");
				}

				// Colspan countdown within this row: a value n greater than 1 makes the next n-1
				// logical columns be skipped, so a colspan of 3 at column 2 skips columns 3 and 4.
				int remainingColumns = 1;
				for (logicalColumn = 0; logicalColumn < horizontalGather
						.resultSize(); logicalColumn++) {
					if (remainingRows[logicalColumn] > 1) {
						remainingColumns = 1; // 重置要合并的列数
						remainingRows[logicalColumn]--;
						continue;
					}

					if (remainingColumns > 1) // 如果下一列要合并，当前列不处理
					{
						remainingColumns--;
						remainingRows[logicalColumn] = 1;
						continue;
					}

					CompiledDimension columnDimension = this.horizontalGather
							.getDimension(logicalColumn);
					TableColumn columnEntity = (TableColumn) columnDimension
							.getEntity();
					int realColumn = this.horizontalGather.virtualPos(logicalColumn);
					// The dimension is recorded even for hidden columns, because compile and
					// transform test its visibility by real column.
					columnDimensions[realColumn] = columnDimension;
					if (!columnDimension.getVisible()) {
						continue;
					}
					// 记录列宽仅当可见的时候，否则造成行宽会有空了
					columnWidths[realColumn] = columnEntity.getAttributeValue(
							"width", "72"); // 默认72

					// logicColumn0Index为展开后第一列的rowId序号
					int cellRowId = parseIndex(rowEntity.getId());
					// The row id loses its first character and the rest is parsed as a number; the
					// value seen at logical column 0 becomes the base of the default print range
					// for every later column.
					if (logicalColumn == 0) {
						logicColumn0Index = cellRowId;
					}
					// By default, ids from the base up to, but not including, base plus rowCount
					// are kept, so base 4 with rowCount 10 keeps ids 4 to 13; a column under a
					// Repeat uses the Repeat's start and end attributes instead.
					int start = logicColumn0Index, end = logicColumn0Index
							+ this.rowCount;
					if (columnEntity.parent instanceof Repeat) {
						Repeat repeat = (Repeat) columnDimension.getEntity().parent;
						start = Integer.valueOf(repeat.getAttributeValue("start",
								String.valueOf(start)));
						end = Integer.valueOf(repeat.getAttributeValue("end",
								String.valueOf(end)));
					}
					// When a cell is skipped here, both countdowns are reset so that no span
					// carries over from it.
					if (cellRowId < start || cellRowId >= end) { // 如果不在打印范围之内，跳过
						remainingColumns = 1;
						remainingRows[logicalColumn] = 1;
						continue;
					}

					TableCell tableCell = rowEntity
							.getCellByColumn(columnDimension.name);
					if (tableCell != null) { // 空列跳过
						// Pivot cells are placed directly by fillPivot; they add nothing to
						// cellNum or to spans.
						if (tableCell.pivot != null) { // 补充枢纽
							fillPivot(realRow, realColumn, tableCell.pivot);
						} else {
							String colspan = tableCell.getAttributeValue("colspan");
							String rowspan = tableCell.getAttributeValue("rowspan");
							// The colspan is the column dimension's span count plus the row's
							// XPath-based count for the same attribute.
							remainingColumns = columnDimension
									.calculateSpanned(colspan)
									+ rowDimension.calculateXPathSpanned(colspan);

							remainingRows[logicalColumn] = rowDimension
									.calculateSpanned(rowspan);

							CompiledCell compiledCell = new CompiledCell(this,
									realColumn, realRow, columnDimension,
									rowDimension);
							//编辑样式不在project时，如在param上单独指定了编辑样式
							if (tableCell.getAttributeValue("edit-style") != null && 
									(columnDimension.getMainField() == null)) {
								//设置维度的主字段
								String mainField = rowDimension.getMainField();
								if (mainField != null) {
									compiledCell.setMainField(mainField);
									//设置单元格的编辑显示行数:行优先级>列
									int editRowNum = columnDimension.getEditRowNum();
									// The column's edit row number is used unless it is -1, which
									// is read as unset; only then does the row's number apply.
									if (editRowNum == -1) {
										editRowNum = rowDimension.getEditRowNum();
									}
									compiledCell.setEditRowNum(editRowNum);
								}
							}
							compiledCell.setEntity(tableCell);
							compiledCell.setColspan(remainingColumns);
							compiledCell.setRowspan(remainingRows[logicalColumn]);
							// The full colspan width is added, so that maxColumns counts physical
							// columns.
							if (remainingColumns > 1) {
								cellNum += remainingColumns;
							} else {
								cellNum++;
							}
							// Spans are stored with inclusive ends: a cell at row 2, column 3 with
							// rowspan 2 and colspan 3 covers rows 2 to 3 and columns 3 to 5.
							cells[realRow][realColumn] = compiledCell;
							// 记录合并信息
							if (remainingColumns > 1 || remainingRows[logicalColumn] > 1)
								spans.add(new SpanRegion(realRow, realRow
										+ remainingRows[logicalColumn] - 1, realColumn,
										realColumn + remainingColumns - 1));
						}
					}
					else { //空格不需参与合并
						remainingColumns = 1;
						remainingRows[logicalColumn] = 1;
					}
				}

				// maxColumns keeps the largest physical cell count seen in any visible row.
				if (cellNum > this.maxColumns) {
					this.maxColumns = cellNum;
				}
			}
		}

		// 把没有高度和宽度的行的高度和宽度补齐（前面的补后面的）
		String lastValue = "19";
		// Gaps are filled forward from the previous set value, and leading gaps use the defaults;
		// heights null, "25", null become "19", "25", "25".
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] != null) {
				lastValue = rowHeights[i];
			} else {
				rowHeights[i] = lastValue;
			}
		}
		lastValue = "72";
		for (int i = 0; i < columnWidths.length; i++) {
			if (columnWidths[i] != null) {
				lastValue = columnWidths[i];
			} else {
				columnWidths[i] = lastValue;
			}
		}
	}

	/**
	 * Copies a pivot's rows and cells into the grid, offset from the anchor position, with no
	 * dimensions attached; colspan and rowspan default to "1".
	 */
	private void fillPivot(int startRow, int startColumn, PivotDOM4jElement pivot) {
		for (int r = 0; r < pivot.rows.size(); r++) {
			TableRow rowElement = pivot.rows.get(r);
			for (int c = 0; c < rowElement.cells.size(); c++) {
				TableCell cellElement = rowElement.cells.get(c);
				CompiledCell cell = new CompiledCell(this, c + startColumn, r
						+ startRow, null, null);
				cell.setEntity(cellElement);
				String colspan = cellElement.getAttributeValue("colspan", "1");
				if (colspan != null) {
					cell.setColspan(Integer.valueOf(colspan));
				}
				String rowspan = cellElement.getAttributeValue("rowspan", "1");
				if (rowspan != null) {
					cell.setRowspan(Integer.valueOf(rowspan));
				}
				cells[r + startRow][c + startColumn] = cell;
			}
		}
	}

	/**
	 * Drops the first character of the id and parses the rest as an integer; a non-numeric
	 * remainder throws NumberFormatException.
	 */
	private int parseIndex(String id) {
		return Integer.valueOf(id.substring(1));
	}

	public void compile() throws ReportTransformException {
		List<CompiledCell> unCalcCells = new ArrayList<CompiledCell>();
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				CompiledCell cell = cells[row][col];
				if (cell != null) {
					//增加单元格的转换器类型的处理
					cell.setConvertorType("common");
					// The convertor type is chosen per cell: "excel" when the context's convertor
					// is an ExcelConvertor, and "common" otherwise.
					if (getCompiledTable().getContext().getConvertor() instanceof ExcelConvertor){
						cell.setConvertorType("excel");
					}
					// A failing cell is logged with its position and text rather than rethrown; it
					// stays in the grid and may join the uncalculated list.
					try {
						cell.compile();
					} catch (Exception ex) {
						logger.warn(String.format("获取单元格值失败，错误单元格位置，row：%s col：%s ref：%s", row,
								col, cell.getText()), ex);
					}
					if (!cell.getCalced())
						unCalcCells.add(cell);
				}
			}
		}
		// Cells whose row dimension has a dimension context are compiled again with their current
		// value until they report calculated; cells whose row has no context are dropped. The walk
		// runs backwards so that remove(i) does not shift entries not yet visited.
		while (unCalcCells.size() > 0) {
			for (int i = unCalcCells.size() - 1; i >= 0; i--) {
				CompiledCell cell = unCalcCells.get(i);
				if (this.verticalGather.getDimension(cell.getY())
						.getDimensionContext() != null) {
					cell.compile(cell.getValue());
				} else {
					unCalcCells.remove(i);
				}
				if (cell.getCalced())
					unCalcCells.remove(i);
			}
		}

		// Visibility pass: one invisible cell hides its whole row or column, and the cleared slots
		// are null, so later cells in that row or column are skipped.
		for (int row = 0; row < rowCount; row++)
			for (int col = 0; col < columnCount; col++) {
				CompiledCell cell = cells[row][col];
				if (cell != null) {
					if (!cell.getVVisible()) { // 纵向不可见
						rowDimensions[row].setVisible(false);
						// 横向置为不可见
						for (int i = 0; i < columnCount; i++) {
							cells[row][i] = null;
						}
					}
					if (!cell.getHVisible()
							&& columnDimensions[col] != null) { // 竖向不可见
						CompiledDimension cd = columnDimensions[col];
						if (cd != null) {
							cd.setVisible(false);
							// 竖向置为不可见
							for (int i = 0; i < rowCount; i++) {
								cells[i][col] = null;
							}
						}
					}
				}
			}
	}

	public void transform(Element target, Convertor convertor)
			throws ReportTransformException {
		// add table column
		for (int i = 0; i < maxColumns; i++) {
			// Only real columns whose dimension is absent or visible get a definition; positions
			// past columnCount reuse the last real width.
			if (i < columnCount) {
				CompiledDimension cd = columnDimensions[i];
				if (cd == null || cd.getVisible()) {
					convertor.addTableColumn(target, columnWidths[i]);
				}
			} else {
				convertor.addTableColumn(target, columnWidths[columnCount - 1]);
			}
		}

		// add table header/footer/body
		Element header = null;
		Element footer = null;
		Element body = convertor.addTableBody(target);

		Element section;
		// 首个分组前不插入分页
		boolean isPageFirst = true;
		// isPageFirst is shared by every row in the sheet, so only the first groupbreak cell
		// overall goes without a page break.
		Element parent = target;
		for (int row = 0; row < rowCount; row++) {
			// The new table is added next to the current one under target's parent and gets every
			// real column width regardless of visibility; header and footer are cleared so that
			// later flagged rows create fresh ones.
			if ("true".equalsIgnoreCase(individualTableFlags[row])) {
				parent = convertor.addTable(target.getParent(),
						(Table) this.table.getEntity());
				for (int i = 0; i < columnCount; i++) {
					convertor.addTableColumn(parent, columnWidths[i]);
				}
				body = convertor.addTableBody(parent);
				header = null;
				footer = null;
			}
			// The section is chosen before the visibility check, so a hidden header or footer row
			// still creates its section element, once per table.
			if ("true".equalsIgnoreCase(headerFlags[row])) {
				if (header == null) {
					header = convertor.addTableHeader(parent);
				}
				section = header;
			} else if ("true".equalsIgnoreCase(footerFlags[row])) {
				if (footer == null) {
					footer = convertor.addTableFooter(parent);
				}
				section = footer;
			} else {
				section = body;
			}

			if (rowDimensions[row] == null || rowDimensions[row].getVisible()) {

				Element tr = convertor.addTableRow(section, rowHeights[row]);

				if ("true".equalsIgnoreCase(pageBreaks[row])) {
					tr.addAttribute("break-after", "page");
				}
				if ("true".equalsIgnoreCase(keepWithNextFlags[row])) {
					tr.addAttribute("keep-with-next", "always");
				}
				// cellCount counts uncovered empty slots before the first real cell and emits that
				// many empty cells just before it, then -1 stops counting; nulls at 0 and 1 before
				// a cell at 2 give two empty cells, and later gaps are not padded.
				int cellCount = 0;
				for (int col = 0; col < columnCount; col++) {
					CompiledCell cell = cells[row][col];
					// 统计需补齐的空单元格
					if (cell == null) {
						if (cellCount != -1 && (!isCovered(row, col))) {
							cellCount++;
						}
					} else {
						//补齐空单元格
						if (cellCount > 0) {
							for (int i = 0; i < cellCount; i++) {
								Element td = convertor.addTableCell(tr, null, null);
								// cell内加入一个空文本
								Element c = convertor.addBlock(td);
								c.addText("");
							}
						}
						
						Element td = cell.transform(tr);
						int realColspan=1;
                        int realRowspan=1;
                        // Hidden columns inside the span are subtracted, so a colspan of 3 over
                        // one hidden column becomes 2; rowspan is reduced the same way using
                        // hidden rows.
                        if (cell.getColspan() > 1) { //计算合并的列数，不可见的不合入
                        	realColspan=cell.getColspan();
                        	for (int i=0;i<cell.getColspan();i++){
                        		if ((columnDimensions.length>col+i) && (columnDimensions[col+i]!=null) && !columnDimensions[col+i].getVisible())
                        		{
                        			realColspan--;
                        		}
                        	}
                        	convertor.setTableColumnSpan(td, realColspan);
                        }
                        if (cell.getRowspan() > 1) {
                        	realRowspan=cell.getRowspan();
                        	for (int i=0;i<cell.getRowspan();i++)
                        	{
                        		if ((rowDimensions.length>row+i) && (rowDimensions[row+i]!=null) && !rowDimensions[row+i].getVisible())
                        		{
                        			realRowspan--;
                        		}
                        	}
                        	convertor.setTableRowSpan(td, realRowspan);
                        }
                    	// createImage receives the effective spans after hidden rows and columns
                    	// are removed.
                    	convertor.createImage(td, row, col, rowHeights, columnWidths, realRowspan, realColspan);
							
						
						// A groupbreak cell puts a page break before its row, except for the first
						// one in the sheet.
						if ("true".equalsIgnoreCase(
										cell.getEntity()
										.getAttributeValue(
											"groupbreak"))) {
							if (isPageFirst) {
								isPageFirst = false;
							} else {
								tr.addAttribute("break-before", "page");
							}
						}
						cellCount = -1;
					}
				}
				// A row left with no content gets one empty cell holding a block.
				if (tr.content().size() == 0) {
					convertor.addBlock(convertor.addTableCell(tr, null, null));
				}
			}
		}
	}

	/**
	 * Linear scan over all recorded spans, with inclusive bounds on both axes.
	 */
	private boolean isCovered(int row, int col) {
		for (int i = 0; i < spans.size(); i++) {
			if (spans.get(i).contains(row, col)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		for (int row = 0; row < rowCount; row++) {
			result.append("|");
			for (int col = 0; col < columnCount; col++) {
				// Writes one line per row listing each cell's column dimension name. Hidden, empty
				// and span-covered slots hold no cell and write nothing.
				result.append(cells[row][col] == null ? "" : cells[row][col].getXDimension().getName());
				result.append("\t|");
			}
			result.append("\r\n");
		}
		return result.toString();
	}

	/**
	 * Rectangle of merged grid positions; all four bounds are inclusive.
	 */
	private class SpanRegion {
		SpanRegion(int startRow, int endRow, int startColumn, int endColumn) {
			this.startRow = startRow;
			this.endRow = endRow;
			this.startColumn = startColumn;
			this.endColumn = endColumn;
		}

		int startRow;
		int endRow;
		int startColumn;
		int endColumn;

		public Boolean contains(int row, int column) {
			return row >= startRow && row <= endRow && column >= startColumn
					&& column <= endColumn;
		}
	}

	/**
	 * @return the table
	 */
	public CompiledTable getCompiledTable() {
		return table;
	}

	/**
	 * The arguments come column first while the array is row first; an out-of-range index yields
	 * null instead of an exception.
	 */
	public CompiledCell getCompiledCell(int col, int row) {
		try {
			return cells[row][col];
		} catch (Exception ex) {
			return null;
		}
	}
}
