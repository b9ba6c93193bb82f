/*
 * Pins down how Workbook reads a small SpreadsheetML template. It places cells by ss:Index,
 * skipped positions and merges. It falls back to default row and column sizes. It parses key=value
 * comment lines and resolves styles through ss:Parent. It maps the paper-size index to a page
 * name. Each test parses a fresh copy through template(), so changes such as setComment do not
 * leak between tests.
 */
package com.callavel.xls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * 读取SpreadsheetML模板的规则
 */
public class WorkbookTest {
	/**
	 * A1 spans A1:A2 and C1 holds a formula. B2 has the "child" style and a three-line comment;
	 * row 2 is 20 high. Row 5 holds an empty D5. The column entry covers B and C at width 30.
	 */
	static final String TEMPLATE = "<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'"
			+ " xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet' xmlns:x='urn:schemas-microsoft-com:office:excel'>"
			+ "<Styles><Style ss:ID='base'><Font ss:Bold='1' ss:Size='12'/>"
			+ "<Borders><Border ss:Position='Top' ss:LineStyle='Dash' ss:Weight='2'/></Borders></Style>"
			+ "<Style ss:ID='child' ss:Parent='base'><Font ss:Size='9' ss:Underline='Single'/></Style></Styles>"
			+ "<Worksheet><Table ss:DefaultColumnWidth='40'><Column ss:Index='2' ss:Width='30' ss:Span='1'/>"
			+ "<Row><Cell ss:MergeDown='1'><Data ss:Type='String'>A</Data></Cell>"
			+ "<Cell ss:Index='3' ss:Formula='=R1C1'><Data ss:Type='Number'>1</Data></Cell></Row>"
			+ "<Row ss:Height='20'><Cell ss:Index='2' ss:StyleID='child'><Data ss:Type='String'>B</Data>"
			+ "<Comment><ss:Data>k=v=w&#10; flag &#10;x = 1</ss:Data></Comment></Cell></Row>"
			+ "<Row ss:Index='5'><Cell ss:Index='4'/></Row></Table>"
			+ "<WorksheetOptions xmlns='urn:schemas-microsoft-com:office:excel'><Print><PaperSizeIndex>8</PaperSizeIndex></Print>"
			+ "</WorksheetOptions></Worksheet></Workbook>";

	static Workbook template() throws Exception {
		return new Workbook(new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")));
	}

	@Test
	public void placesCellsByIndexAndMerge() throws Exception {
		Worksheet sheet = template().getSheet(0);
		// The row count is 5 because the last row is placed at ss:Index 5; D5 makes the column
		// count 4.
		assertEquals(5, sheet.getRowCount());
		assertEquals(4, sheet.getColCount());
		assertEquals(3, sheet.getColCount(0, 2));
		assertEquals("=R1C1", sheet.getCell(0, 2).getFormula());
		assertEquals("B", sheet.getCell(1, 1).getValue());
		assertEquals(1, sheet.getCell(1, 1).getRowNum());
		// B1 has no cell, since C1 was placed at index 3.
		assertNull(sheet.getCell(0, 1));
		// D5 exists but has no Data, so its value is null.
		assertNull(sheet.getCell(4, 3).getValue());
		// Positions outside the sheet give null rather than an exception.
		assertNull(sheet.getCell(9, 9));
		// the merge A1:A2: no cell below the top-left one, which is the master of both
		assertNull(sheet.getCell(1, 0));
		assertSame(sheet.getCell(0, 0), sheet.getMasterCell(1, 0));
		assertSame(sheet.getCell(0, 0), sheet.getMasterCell(0, 0));
		assertNull(sheet.getMasterCell(0, -1));
		// C1 exists but is in no merge, so it has no master cell.
		assertNull(sheet.getMasterCell(0, 2));
		assertTrue(sheet.isIncludeMergerRow(1));
		assertFalse(sheet.isIncludeMergerRow(2) || sheet.isIncludeMergerRow(-1));
		// Row 3 has no Row element; row 5 is not empty because of D5, even though D5 has no value.
		assertTrue(sheet.isEmptyRow(2));
		assertFalse(sheet.isEmptyRow(4));
	}

	@Test
	public void sizesFallBackToTheDefaults() throws Exception {
		Worksheet sheet = template().getSheet(0);
		// Column A has no Column entry, so it takes DefaultColumnWidth 40; D lies past the span
		// and does too.
		assertEquals(40f, sheet.getColWidth(0), 0);
		assertEquals(30f, sheet.getColWidth(2), 0);
		assertEquals(40f, sheet.getColWidth(3), 0);
		// 14.25 is the height used when a Row has no ss:Height.
		assertEquals(14.25f, sheet.getRowHeight(0), 0);
		// The merged A1:A2 is 14.25 + 20 = 34.25 high.
		assertEquals(34.25f, sheet.getCellHeight(0, 0), 0);
		assertEquals(30f, sheet.getCellWidth(1, 1), 0);
	}

	@Test
	public void readsCommentKeys() throws Exception {
		Cell cell = template().getSheet(0).getCell(1, 1);
		// A line splits at its first "=", so "k=v=w" keeps "v=w" as the value.
		assertEquals("v=w", cell.getValueByComment("k"));
		// Lines are trimmed, and a key with no "=" maps to the empty string.
		assertEquals("", cell.getValueByComment("flag"));
		// Spaces around the "=" are dropped from both key and value.
		assertEquals("1", cell.getValueByComment("x"));
		assertNull(cell.getValueByComment("v"));
		// setComment replaces the whole comment, so "k" is gone afterwards.
		cell.setComment("a=b");
		assertEquals("b", cell.getValueByComment("a"));
		assertNull(cell.getValueByComment("k"));
		assertNull(cell.getSheet().getCell(0, 0).getValueByComment("k"));
	}

	@Test
	public void inheritsStylesThroughParent() throws Exception {
		Workbook book = template();
		CellStyle child = book.getStyles().get("child");
		// Bold and the top border come from "base", size 9 overrides base's 12, and underline is
		// the child's own.
		assertTrue(child.getBold());
		assertEquals("9", child.getFontSize());
		assertTrue(child.getUnderline());
		assertEquals(2, child.getTopBorder().getWeight());
		assertEquals("Dash", child.getTopBorder().getLineStyle());
		// Neither style defines a bottom border, so it stays null.
		assertNull(child.getBottomBorder());
		// A "Default" style is present even though the template declares none.
		assertNull(book.getStyles().get("Default").getFontName());
	}

	@Test
	public void readsPageSizeAndOrientation() throws Exception {
		WorksheetOptions options = template().getSheet(0).getWorksheetOptions();
		// Paper-size index 8 reads as "A3"; with no PageSetup element, getPageSetup gives null.
		assertEquals("A3", options.getPrint().getPageSize());
		assertNull(options.getPageSetup());
		options = new Workbook(new FileInputStream("src/test/resources/orders.xml")).getSheet(0).getWorksheetOptions();
		// orders.xml uses index 9, which reads as "A4".
		assertEquals("A4", options.getPrint().getPageSize());
		assertEquals("Landscape", options.getPageSetup().getLayout());
		assertEquals("&LPrinted by callavel", options.getPageSetup().getFooter());
	}
}
