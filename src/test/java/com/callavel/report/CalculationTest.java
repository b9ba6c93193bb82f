package com.callavel.report;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.dom4j.Document;
import org.junit.Test;

/**
 * 分组小计、最大值、最小值、单元格引用
 */
public class CalculationTest {
	static List<String> rows(Document fo, String first) {
		return CoreJobsTest.texts(fo, "//*[local-name()='table-row'][*[1]/*[local-name()='block']='" + first + "']/*/*[local-name()='block']");
	}

	@Test
	public void subtotalOnGroupHeaderCoversItsGroup() throws Exception {
		Document fo = CoreJobsTest.render("groups.xml", "fo");
		assertEquals("[North, 2030.5]", rows(fo, "North").toString());
		assertEquals("[South, 2455.24]", rows(fo, "South").toString());
		assertEquals("[All, 4795.74, 1999.99, 310]", rows(fo, "All").toString());
	}

	@Test
	public void maxAndMinCoverEveryRowOfTheRange() throws Exception {
		Document fo = CoreJobsTest.render("groups.xml", "fo");
		// per group: North, South, East
		assertEquals("[Max, min, 1200.5, 830, Max, min, 1999.99, 455.25, Max, min, 310, 310]", rows(fo, "Max, min").toString());
		// max over the group subtotals waits until they are calculated
		assertEquals("[, 2455.24, ]", rows(fo, "Top").toString());
	}

	@Test
	public void spanCountsTheChildRowsOfItsGroup() throws Exception {
		// rowspan 1+$PR2C1.$PR3C1: the region row and its records
		assertEquals("[3, 3, 2]", CoreJobsTest.texts(CoreJobsTest.render("groups.xml", "fo"),
				"//*[local-name()='table-cell'][*='North' or *='South' or *='East']/@number-rows-spanned").toString());
	}

	@Test
	public void referencedValuesVariablesAndTimesKeepTheirCharacters() throws Exception {
		// a referenced "$", variables $t and $tag (a quote and a backslash), a Short Time in the afternoon
		assertEquals("[US$ 5, US$ 5!, 14:30:00, x|Tom's \\ 5]", rows(CoreJobsTest.render("groups.xml", "fo"), "US$ 5").toString());
		// a link title from an expression
		assertEquals("javaScript:callavel.Portal.openWindow('Pay US$5','');", CoreJobsTest.render("groups.xml", "xhtml").valueOf("//*[local-name()='a']/@onClick"));
	}

	@Test
	public void referenceToTheRightReadsItsOwnRow() throws Exception {
		// bgColor of the size cell tests the amount on its right: yellow from 1000 on
		Document fo = CoreJobsTest.render("report.xml", "fo");
		assertEquals("[#ffff00, #ffff00, #ffffff, #ffffff, #ffffff]", CoreJobsTest.texts(fo,
				"//*[local-name()='table-cell'][*='Large' or *='Medium' or *='Small']/@background-color").toString());
	}
}
