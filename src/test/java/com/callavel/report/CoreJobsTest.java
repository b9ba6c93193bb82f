/*
 * Shared test helpers load reports and XML from src/test/resources by name, render a report with
 * data.xml as its data, and collect the trimmed texts of XPath matches; the other test classes
 * call them. The tests here check the parsed definition, the source-to-report data transform, and
 * rendering to FO and XHTML.
 */
package com.callavel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.callavel.report.data.ReportDataTransformer;

/**
 * 读取报表定义、转换源数据、渲染报表
 */
public class CoreJobsTest {
	public static ReportDocument readReport(String name) throws Exception {
		return new ReportReader().read(new File("src/test/resources/" + name));
	}

	public static Document readXml(String name) throws Exception {
		return new SAXReader().read(new File("src/test/resources/" + name));
	}

	/**
	 * 用data.xml中的报表数据渲染报表
	 */
	public static Document render(String report, String fmt) throws Exception {
		// Every report rendered this way must use datasets found in data.xml.
		return ReportTransformer.transform(readReport(report), readXml("data.xml"), fmt);
	}

	public static List<String> texts(Document doc, String xpath) {
		List<String> result = new ArrayList<String>();
		for (Object node : doc.selectNodes(xpath)) {
			// Trimmed so that indentation around values does not enter the string comparisons.
			result.add(((Node) node).getText().trim());
		}
		return result;
	}

	@Test
	public void readsReportDefinition() throws Exception {
		Report report = readReport("report.xml").getReport();
		assertEquals("salesReport", report.getId());
		assertNotNull(report.getModel());
		assertNotNull(report.getLayoutSet());
		// Three contents are expected in the model of report.xml.
		assertEquals(3, report.getModel().getContents().size());
	}

	@Test
	public void transformsSourceDataIntoReportData() throws Exception {
		ArrayList<Document> xslts = new ArrayList<Document>();
		// The transform fills the list with the stylesheets it uses, and two are expected; null is
		// also accepted, as the notes case below shows.
		Document data = ReportDataTransformer.transform(readReport("report.xml"), readXml("source.xml"), xslts);
		assertEquals(2, xslts.size());
		// sorted by amount, descending, with the size derived from the amount
		assertEquals("[1999.99, 1200.50, 830.00, 455.25, 310.00]",
				texts(data, "//*[@id='orders']/root/record/amount").toString());
		assertEquals("[Large, Large, Medium, Small, Small]", texts(data, "//*[@id='orders']/root/record/size").toString());
		// the region is an attribute of the source record
		assertEquals("[South, North, North, South, East]", texts(data, "//*[@id='orders']/root/record/region").toString());
		// a dataset without fields gives an empty root
		ReportDocument notes = new ReportReader().read(new StringReader(
				"<rdl:report xmlns:rdl='http://www.callavel.com/RDL' id='n'><rdl:model><rdl:dataset id='notes'/></rdl:model></rdl:report>"));
		assertNotNull(ReportDataTransformer.transform(notes, readXml("source.xml"), null).selectSingleNode("//*[@id='notes']/root"));
		assertEquals("[North, South, East]", texts(data, "//*[@id='regions']/root/region/region_name").toString());
	}

	@Test
	public void rendersFo() throws Exception {
		Document fo = render("report.xml", "fo");
		List<String> blocks = texts(fo, "//*[local-name()='block']");
		// The block list is the failure message, so a miss shows every rendered text.
		assertTrue(blocks.toString(), blocks.contains("Delta Co"));
		// the total, the group subtotals and the grand total
		assertEquals(2, Collections.frequency(blocks, "4,795.74"));
		assertTrue(blocks.contains("2,030.50") && blocks.contains("2,455.24"));
		// For the fo format the page-sequence keeps its page-sequence-master reference; only
		// XReportXMLWriter with type "doc" rewrites it.
		assertEquals("page-sequence-master", fo.valueOf("//*[local-name()='page-sequence']/@master-reference"));
	}

	@Test
	public void rendersXhtml() throws Exception {
		Document xhtml = render("report.xml", "xhtml");
		List<String> cells = texts(xhtml, "//*[local-name()='td']");
		assertTrue(cells.toString(), cells.contains("Evergreen"));
		assertTrue(cells.contains("4,795.74") && cells.contains("5"));
	}
}
