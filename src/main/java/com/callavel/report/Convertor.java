/*
 * Declares the output back end that report elements write through. Most methods append one output
 * node under a given dom4j element and return it, so callers nest calls such as
 * addTableBody(addTable(...)) and then set attributes on the result. The other methods set spans,
 * colours and fonts on existing nodes, embed HTML or images, or turn a finished document or file
 * into an output document or bytes. ConvertorManager looks implementations up by getType and
 * creates a new one for each request.
 */
package com.callavel.report;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.Document;
import org.dom4j.Element;

public interface Convertor {
	/**
	 * Interface fields are implicitly public, static and final, so one counter is shared by every
	 * convertor and thread; incrementAndGet keeps the numbers distinct under concurrent calls.
	 */
	AtomicLong IMAGE_IDS = new AtomicLong();

	/**
	 * The id of a chart, slant-line or barcode image that has none of its own: the current time in
	 * hex and a running number, so images made in the same millisecond still get distinct ids.
	 */
	static String newImageId() {
		return Long.toHexString(System.currentTimeMillis()) + "_" + IMAGE_IDS.incrementAndGet();
	}

	/**
	 * ConvertorManager registers a provider's class under this value, and CreateConvertor looks it
	 * up by the same string.
	 */
	public abstract String getType();
	public abstract Element addBlock(Element element);

	public abstract Element addConditionalPageMasterReference(Element element);

	public abstract Element addStaticContent(Element element);

	/**
	 * ContentSet inserts this for an &P marker in header and footer text, and uses
	 * addPageNumberCitation below for &N.
	 */
	public abstract Element addPageNumber(Element element);

	public abstract Element addFlow(Element element);

	public abstract Element addLayoutMasterSet(Element element);

	public abstract Element addPageSequence(Element element);

	public abstract Element addPageSequenceMaster(Element element);

	public abstract Element addRegionAfter(Element element, LayoutRegion region);

	public abstract Element addRegionBefore(Element element, LayoutRegion region);

	public abstract Element addRegionBody(Element element, LayoutRegion region);

	public abstract Element addRegionEnd(Element element, LayoutRegion region);

	public abstract Element addRegionStart(Element element, LayoutRegion region);

	public abstract Element addRepeatablePageMasterAlternatives(Element element);

	public abstract Element addRoot(Document document);

	public abstract Element addSimplePageMaster(Element element, Layout layout);

	public abstract Element addStyles(Element element);

	public abstract Element addStyle(Element element, Style style);

	/**
	 * ContentSet passes null here for the table, and null cell and styles to addTableCell, when it
	 * builds header and footer layout tables.
	 */
	public abstract Element addTable(Element element, Table table);

	public abstract Element addTableBody(Element element);

	public abstract Element addTableHeader(Element element);

	public abstract Element addTableFooter(Element element);

	public abstract Element addTableCell(Element element, TableCell cell, Styles styles);

	public abstract Element setDataType(Element td, TableCell cell);

	public abstract Element addTableColumn(Element element, String width);

	/**
	 * Height is passed as a plain string; ContentSet passes "14" with no unit.
	 */
	public abstract Element addTableRow(Element element, String height);

	public abstract void setTableColumnSpan(Element element, int columnSpan);

	public abstract void setTableRowSpan(Element element, int rowSpan);

	public abstract Element setFont(Element element, Style style);

	public abstract Element setBackground(Element element, ReportElement ele);

	public abstract Document generateDocument(Document document);

	public abstract Document generateDocument(File file);

	public abstract byte[] generateByte(File file);
	public abstract byte[] generateByte(Document document);

	public abstract Element addPageNumberCitation(Element element);

	public abstract void setBackgroundColor(Element element, String color);

	public abstract void setFontColor(Element element, String color);

	public abstract void addHTML(Element element, String html, String basePath);

	public abstract void createImage(Element element, int row, int column, String[] rowHeights, String[] columnWidths,
			int rowSpan, int columnSpan);

}
