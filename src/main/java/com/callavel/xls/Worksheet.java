/*
 * Builds a sheet from its Table element. It records column widths and row heights by 0-based index
 * and places cells by ss:Index or by running counters. It then creates two grids sized to the
 * furthest row and column reached, merges included. grid holds each cell at its own position
 * unless another merge covers it, and masters maps every merged position to its top-left cell.
 * Sizes fall back to the table defaults, and cell sizes add them up over the span.
 */
package com.callavel.xls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * 工作表(Worksheet元素)，行列号从0开始
 */
public class Worksheet {
	private Workbook book;

	private WorksheetOptions options;

	private List<Cell> cells = new ArrayList<Cell>();

	// 各位置的单元格，合并区域只在左上角
	private Cell[][] grid;

	// 合并区域覆盖的各位置 -> 左上角单元格
	private Cell[][] masters;

	// 有Cell元素的行
	private Set<Integer> rowsWithCells = new HashSet<Integer>();

	private Map<Integer, Float> colWidths = new HashMap<Integer, Float>();

	private Map<Integer, Float> rowHeights = new HashMap<Integer, Float>();

	private float defaultColWidth;

	private float defaultRowHeight;

	private int rowCount;

	private int colCount;

	private List<?> rowParts;

	Worksheet(Workbook book, Element sheet) {
		this.book = book;
		options = new WorksheetOptions(Workbook.child(sheet, "WorksheetOptions"));
		Element table = Workbook.child(sheet, "Table");
		defaultColWidth = floatAttribute(table, "DefaultColumnWidth", 54f);
		defaultRowHeight = floatAttribute(table, "DefaultRowHeight", 14.25f);
		// 没有ss:Index时位置紧接前一个(ss:Span个列同宽)
		int next = 0;
		for (Element column : Workbook.children(table, "Column")) {
			// Index is 1-based; without it the column follows the previous one. Column Index="3"
			// Span="1" sets columns 2 and 3, and the next Column without Index lands on column 4.
			int col = Workbook.intAttribute(column, "Index", next + 1) - 1;
			int span = Workbook.intAttribute(column, "Span", 0);
			for (int i = 0; i <= span; i++) {
				colWidths.put(col + i, floatAttribute(column, "Width", defaultColWidth));
			}
			next = col + span + 1;
		}
		next = 0;
		for (Element rowElement : Workbook.children(table, "Row")) {
			int row = Workbook.intAttribute(rowElement, "Index", next + 1) - 1;
			// A Row without Height still gets an entry with the default height.
			rowHeights.put(row, floatAttribute(rowElement, "Height", defaultRowHeight));
			rowCount = Math.max(rowCount, row + 1);
			int nextCol = 0;
			for (Element cellElement : Workbook.children(rowElement, "Cell")) {
				// After a cell at column 1 with MergeAcross="2", nextCol is 4, so a following Cell
				// without Index goes to column 4.
				Cell cell = new Cell(this, cellElement, row, Workbook.intAttribute(cellElement, "Index", nextCol + 1) - 1);
				cells.add(cell);
				rowsWithCells.add(row);
				nextCol = cell.getColNum() + cell.getColSpan();
				// A merge reaching below the last Row element still grows rowCount.
				rowCount = Math.max(rowCount, row + cell.getRowSpan());
				colCount = Math.max(colCount, nextCol);
			}
			next = row + 1;
		}
		grid = new Cell[rowCount][colCount];
		masters = new Cell[rowCount][colCount];
		for (Cell cell : cells) {
			// A later Cell element at the same position replaces the earlier one here.
			grid[cell.getRowNum()][cell.getColNum()] = cell;
			if (cell.getRowSpan() > 1 || cell.getColSpan() > 1) {
				for (int r = cell.getRowNum(); r < cell.getRowNum() + cell.getRowSpan(); r++) {
					for (int c = cell.getColNum(); c < cell.getColNum() + cell.getColSpan(); c++) {
						masters[r][c] = cell;
					}
				}
			}
		}
		// 被合并区域覆盖的位置没有单元格
		for (Cell cell : cells) {
			if (masters[cell.getRowNum()][cell.getColNum()] != null && masters[cell.getRowNum()][cell.getColNum()] != cell) {
				// Covered cells stay in the cells list, so getColCount(int, int) and
				// isIncludeMergerRow still count them.
				grid[cell.getRowNum()][cell.getColNum()] = null;
			}
		}
	}

	private static float floatAttribute(Element element, String name, float defaultValue) {
		String value = Workbook.attribute(element, name);
		return value == null ? defaultValue : Float.parseFloat(value.trim());
	}

	private static boolean inRange(Cell[][] cells, int row, int col) {
		return row >= 0 && col >= 0 && row < cells.length && col < cells[row].length;
	}

	/**
	 * 没有单元格、被合并覆盖或越界时为null
	 */
	public Cell getCell(int row, int col) {
		return inRange(grid, row, col) ? grid[row][col] : null;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColCount() {
		return colCount;
	}

	/**
	 * startRow到endRow(不含)之间的列数
	 */
	public int getColCount(int startRow, int endRow) {
		// Spans are added in: a cell at column 2 with colSpan 3 gives 5, and a range with no cell
		// gives 0.
		int count = 0;
		for (Cell cell : cells) {
			if (cell.getRowNum() >= startRow && cell.getRowNum() < endRow) {
				count = Math.max(count, cell.getColNum() + cell.getColSpan());
			}
		}
		return count;
	}

	/**
	 * 行中没有Cell元素
	 */
	public boolean isEmptyRow(int row) {
		// A Row element that has only a Height still counts as empty.
		return !rowsWithCells.contains(row);
	}

	/**
	 * 覆盖该位置(含左上角)的合并区域的左上角单元格，不在合并区域时为null
	 */
	public Cell getMasterCell(int row, int col) {
		return inRange(masters, row, col) ? masters[row][col] : null;
	}

	/**
	 * 该行被纵向合并覆盖
	 */
	public boolean isIncludeMergerRow(int row) {
		for (Cell cell : cells) {
			// Scans every cell on each call; the merge's own top row counts too.
			if (cell.getRowSpan() > 1 && row >= cell.getRowNum() && row < cell.getRowNum() + cell.getRowSpan()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 列宽，单位为磅
	 */
	public float getColWidth(int col) {
		Float width = colWidths.get(col);
		return width == null ? defaultColWidth : width;
	}

	/**
	 * 行高，单位为磅
	 */
	public float getRowHeight(int row) {
		Float height = rowHeights.get(row);
		return height == null ? defaultRowHeight : height;
	}

	/**
	 * 单元格宽度，合并单元格为各列之和
	 */
	public float getCellWidth(int row, int col) {
		Cell cell = getCell(row, col);
		float width = 0;
		// A null cell (empty, covered or out of range) counts as one column; a cell at column 1
		// spanning two columns of 30 and 40 gives 70.
		for (int c = col; c < col + (cell == null ? 1 : cell.getColSpan()); c++) {
			width += getColWidth(c);
		}
		return width;
	}

	/**
	 * 单元格高度，合并单元格为各行之和
	 */
	public float getCellHeight(int row, int col) {
		Cell cell = getCell(row, col);
		float height = 0;
		// Rows past rowCount use the default height, like any row without Height.
		for (int r = row; r < row + (cell == null ? 1 : cell.getRowSpan()); r++) {
			height += getRowHeight(r);
		}
		return height;
	}

	public HashMap<String, CellStyle> getStyles() {
		return book.getStyles();
	}

	public WorksheetOptions getWorksheetOptions() {
		return options;
	}

	/**
	 * 报表分段的行号边界
	 */
	public void setRowParts(List<?> parts) {
		this.rowParts = parts;
	}
}
