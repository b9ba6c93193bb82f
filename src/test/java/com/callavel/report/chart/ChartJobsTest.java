/*
 * Checks chart handling. ChartTransformer copies dataset columns in definition order and rewrites
 * series refs given as a dataset id into the XPath in REF. The cell chart keeps no model, and a
 * report renders its chart cell the same way twice. ReportObjectTransformer fills in chart sizes
 * removed from a rendered document, for each output format.
 */
package com.callavel.report.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Test;

import com.callavel.report.CoreJobsTest;
import com.callavel.report.ReportDocument;
import com.callavel.report.ReportObjectTransformer;
import com.callavel.report.ReportTransformer;

/**
 * 图表定义、图表单元格及其尺寸
 */
public class ChartJobsTest {
	/**
	 * Compared as an exact string, so its spacing, such as "name() =", must match the
	 * transformer's output.
	 */
	static final String REF = ".//child::*[name() ='rdl:dataset' and @id = 'orders']/child::*/child::*[name()='record']/";

	@Test
	public void transformsChartDefinition() throws Exception {
		Element def = CoreJobsTest.readXml("chart-def.xml").getRootElement();
		Element data = CoreJobsTest.readXml("chart-data.xml").getRootElement();
		Document chart = ChartTransformer.transform(def, data);
		List<String> columns = new ArrayList<String>();
		for (Object column : ((Element) chart.selectSingleNode("//*[local-name()='dataset'][@id='orders']/root/record")).elements()) {
			columns.add(((Element) column).getName());
		}
		assertEquals("[customer, region, amount]", columns.toString());
		assertEquals(REF, chart.valueOf("//series[@name='Amount']/@ref"));
		assertEquals(REF, chart.valueOf("//series[@name='By region']/data/@ref"));
		// The definition still reads "orders", so the rewrite lands in the output, not in def.
		assertEquals("orders", def.valueOf("//series[@name='By region']/data/@ref"));

		Document cell = ChartTransformer.transformCellChart(def);
		assertNull(cell.selectSingleNode("//*[local-name()='model']"));
		assertEquals(REF, cell.valueOf("//data/@ref"));
		assertEquals("orders", ChartTransformer.getCellChartControlModel(def, data).valueOf("*[local-name()='dataset']/@id"));
	}

	@Test
	public void rendersChartCellMoreThanOnce() throws Exception {
		ReportDocument report = CoreJobsTest.readReport("chart-report.xml");
		// Two passes over the same ReportDocument check that the first rendering leaves nothing
		// that changes the second.
		for (int i = 0; i < 2; i++) {
			Document fo = ReportTransformer.transform(report, CoreJobsTest.readXml("data.xml"), "fo");
			assertEquals("bar", fo.valueOf("//*[local-name()='report-chart']/config/@type"));
		}
	}

	/**
	 * out hands the rendered document back to the caller along with the chart element; removing
	 * width and height makes the later transform compute them.
	 */
	static Element renderWithoutSize(String fmt, Document[] out) throws Exception {
		out[0] = CoreJobsTest.render("chart-report.xml", fmt);
		Element chart = (Element) out[0].selectSingleNode("//*[local-name()='report-chart']");
		chart.remove(chart.attribute("width"));
		chart.remove(chart.attribute("height"));
		return chart;
	}

	@Test
	public void fillsMissingChartSizes() throws Exception {
		Document[] out = new Document[1];
		// a barcode spanning past the last row takes the height of the rows there are
		for (String fmt : new String[] { "fo", "xhtml", "xls" }) {
			assertEquals(fmt, "40.0", CoreJobsTest.render("chart-report.xml", fmt).valueOf("//*[local-name()='report-barcode']/@height"));
		}
		Element chart = renderWithoutSize("fo", out);
		// a row without height counts 0
		Element row = (Element) out[0].selectSingleNode("//*[local-name()='table-row']");
		// selectSingleNode takes the first table-row only.
		row.remove(row.attribute("height"));
		// The second argument is null in all three calls.
		ReportObjectTransformer.transformByXSLFO(out[0], null);
		assertEquals("400", chart.attributeValue("width"));
		// With rows of 120 and 30, as in the Excel case, 30 matches the first row counting as 0.
		assertEquals("30", chart.attributeValue("height"));

		chart = renderWithoutSize("xhtml", out);
		ReportObjectTransformer.transformByXHTML(out[0], null);
		assertEquals("400", chart.attributeValue("width"));
		assertEquals("150", chart.attributeValue("height"));

		chart = renderWithoutSize("xls", out);
		ReportObjectTransformer.transformByExcel(out[0], null);
		// two columns of 150pt, rows of 120 and 30
		assertEquals("300", chart.attributeValue("width"));
		assertEquals("150", chart.attributeValue("height"));
	}
}
