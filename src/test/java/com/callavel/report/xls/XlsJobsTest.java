/*
 * Drives the Excel-to-report pipeline end to end. XLSTransformer turns a SpreadsheetML template
 * and a mapping into an RDL document. ReportReader reads that document, ReportDataTransformer
 * fills it from a dataset, and ReportTransformer renders it as "fo". A second test changes the
 * template in memory first, to cover paper sizes, cell-comment options, a second repeat and
 * formulas around aggregates. A third runs the debugging tool's main on files.
 */
package com.callavel.report.xls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.callavel.debug.XLS2XReportDebugger;
import com.callavel.report.CoreJobsTest;
import com.callavel.report.ReportDocument;
import com.callavel.report.ReportReader;
import com.callavel.report.ReportTransformer;
import com.callavel.report.data.ReportDataTransformer;
import com.callavel.xls.Workbook;

/**
 * Excel模板转换为报表
 */
public class XlsJobsTest {
	@Test
	public void turnsExcelTemplateIntoReportThatRenders() throws Exception {
		Document mapping = new SAXReader().read(new File("src/test/resources/mapping.xml"));
		// This overload takes a file path; the later test passes an already-loaded Workbook
		// instead.
		Document rdl = XLSTransformer.transform("src/test/resources/orders.xml", mapping.getRootElement());
		assertNotNull(rdl.selectSingleNode("//*[local-name()='dataset'][@id='orders']"));
		assertEquals("297mm", rdl.valueOf("//*[local-name()='layout']/@page-width"));
		// Only row R3 repeats; the rows around it are printed once.
		assertEquals("R3", rdl.valueOf("//*[local-name()='repeat']/*[local-name()='table-row']/@id"));
		// The total cell's formula becomes an aggregate over the repeated cell's column.
		assertEquals("sum($R3C3)", rdl.valueOf("//*[@id='R8C3']/@ref"));

		ReportDocument report = new ReportReader().read(new StringReader(rdl.asXML()));
		// The dataset id must match the "orders" dataset declared in the RDL for its rows to be
		// used.
		Document source = DocumentHelper.parseText("<rdl:datasets xmlns:rdl='http://www.callavel.com/RDL'><rdl:dataset id='orders'>"
				+ "<rows><orderNo>A1</orderNo><customer>Acme</customer><amount>10.5</amount></rows>"
				+ "<rows><orderNo>A2</orderNo><customer>Borealis</customer><amount>20</amount></rows>"
				+ "</rdl:dataset></rdl:datasets>");
		Document data = ReportDataTransformer.transform(report, source, new ArrayList<Document>());
		Document fo = ReportTransformer.transform(report, data, "fo");
		List<?> lastRow = fo.selectNodes("(//*[local-name()='table-row'])[last()]//*[local-name()='block']");
		assertEquals("Total", ((org.dom4j.Node) lastRow.get(0)).getText());
		// 10.5 + 20 sums to 30.5 and is shown with two decimals.
		assertEquals("30.50", ((org.dom4j.Node) lastRow.get(1)).getText());
	}

	@Test
	public void readsPaperSizeConditionsDatasetFieldsAndExpressionsAroundAggregates() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/orders.xml")), "UTF-8");
		// Swapping the paper-size index from 9 to 35 leaves the rest of the file as it is.
		Workbook wb = new Workbook(new ByteArrayInputStream(xml.replace("<PaperSizeIndex>9<", "<PaperSizeIndex>35<").getBytes("UTF-8")));
		// getCell takes zero-based (row, column), so (7, 2) is R8C3, the total cell checked below.
		wb.getSheet(0).getCell(7, 2).setValue("=10+sum(orders.amount)+count(orders.amount)");
		// a condition before any repeat has nothing to attach to
		wb.getSheet(0).getCell(1, 1).setComment("conditionv=orders.amount>0");
		// a master repeat, then a second repeat over a dataset whose name begins "orders"
		wb.getSheet(0).getCell(2, 0).setComment("is-master-dataset=true\nmain-field=orderNo");
		// Row 5 now selects from "ord", which starts the second repeat, PR5C1.
		wb.getSheet(0).getCell(4, 0).setValue("ord.select(ord.code)");
		wb.getSheet(0).getCell(5, 0).setValue("ord.code");
		Element mapping = new SAXReader().read(new File("src/test/resources/mapping.xml")).getRootElement();
		// "ord" maps to the same "rows" path but declares only a "code" field.
		mapping.addElement("ord").addAttribute("id", "ord").addAttribute("path", "rows").addElement("code").addAttribute("path", "code");
		Document rdl = XLSTransformer.transform(wb, mapping);
		assertEquals("[PR3C1, PR5C1]", CoreJobsTest.texts(rdl, "//*[local-name()='repeat']/@id").toString());
		// Fields of "orders" must not be attached to "ord", even though "orders" begins with
		// "ord".
		assertNull(rdl.selectSingleNode("//*[@id='ord']//record/customer"));
		assertNotNull(rdl.selectSingleNode("//*[@id='orders']//record/customer"));
		// B6L, landscape
		assertEquals("176mm", rdl.valueOf("//*[local-name()='layout']/@page-width"));
		assertEquals("125mm", rdl.valueOf("//*[local-name()='layout']/@page-height"));
		// the text before an aggregate stays before it, and each aggregate ends at its own ")"
		String ref = rdl.valueOf("//*[@id='R8C3']/@ref");
		// The regex needs "amount)" right before "+count(for" and the count's own "(for" clause to
		// end at its first ")", so neither aggregate swallows the other.
		assertTrue(ref, ref.startsWith("10+sum(for ") && ref.matches(".*amount\\)\\+count\\(for [^)]*amount\\)"));
	}

	@Test
	public void toolWritesReportFromWindowFile() throws Exception {
		// The temporary file is removed when the JVM exits.
		File out = File.createTempFile("window-report", ".xml");
		out.deleteOnExit();
		// without the output path the tool only prints its usage
		XLS2XReportDebugger.main(new String[] { "src/test/resources/orders.xml", "src/test/resources/window.xml" });
		XLS2XReportDebugger.main(new String[] { "src/test/resources/orders.xml", "src/test/resources/window.xml", out.getPath() });
		Document report = new SAXReader().read(out);
		// The mapping id is taken from the window file, not from the template.
		assertEquals("data-orderWin-orders-input-concept", report.valueOf("//*[local-name()='mapping']/orders/@id"));
		// Any table cell at all shows that the layout was written too.
		assertTrue(report.selectNodes("//*[local-name()='table-cell']").size() > 0);
	}
}
