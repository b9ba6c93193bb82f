/*
 * Checks the editable-report path. An Excel template becomes an edit form without its record rows.
 * A SpreadsheetML workbook is analysed into datasets, each with fields and the records found
 * between "begin" and "end" rows. Chinese text is turned into pinyin, in full or as initials. Each
 * test builds its own input, so they run in any order.
 */
package com.callavel.report.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.callavel.report.CoreJobsTest;
import com.callavel.xls.Workbook;

/**
 * 可编辑报表模板、汉字转拼音
 */
public class EditJobsTest {
	@Test
	public void editTemplateHidesTheRecordBlock() throws Exception {
		Document mapping = new SAXReader().read(new File("src/test/resources/mapping.xml"));
		// The mapping document gives the dataset and field names that the template's cells refer
		// to.
		Document rdl = XLSEditTransformer.transform("src/test/resources/orders.xml", null, mapping.getRootElement());
		// rows 4 to 7, begin ... end, are left out
		assertEquals("[R1, R2, R3, R8]", CoreJobsTest.texts(rdl, "//*[local-name()='table-row']/@id").toString());
		// R3C3 sits inside the record block, yet the form still tags it as a number input.
		assertEquals("number", rdl.valueOf("//*[@id='R3C3']/@edit-style"));
	}

	@Test
	public void analyseReadsDatasetsFieldsAndRecords() throws Exception {
		String xml = "<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet' xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'>"
				+ "<Worksheet><Table>"
				+ "<Row><Cell><Data ss:Type='String'>综合表.编号</Data><Comment><ss:Data>is-master-dataset=true&#10;main-field=编号</ss:Data></Comment></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>明细表.数据集(明细表.编号)</Data></Cell><Cell><Data ss:Type='String'>明细表.姓名</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>begin</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='Number'>1</Data></Cell><Cell><Data ss:Type='String'>张三</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>end</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>请填写.</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>其他表.名称</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>begin</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>甲</Data></Cell></Row>"
				+ "<Row><Cell><Data ss:Type='String'>end</Data></Cell></Row>"
				+ "</Table></Worksheet></Workbook>";
		// The bytes are encoded as UTF-8, matching the string's encoding, so the Chinese table and
		// field names survive parsing.
		Workbook wb = new Workbook(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		EditReportXLSAnalyse analyse = new EditReportXLSAnalyse(wb);
		analyse.analyse();
		// Datasets are keyed by the table name before the dot, and their IDs are built from its
		// pinyin initials with an "R_" prefix.
		EditReportDataset master = analyse.getEditReportDatasetMap().get("综合表");
		assertTrue(master.isMasterData());
		assertEquals("R_ZHB", master.getDatasetID());
		// The main-field comment picks the key field, whose ID is "f" plus the initials, the same
		// form translateStringFirst2 gives.
		assertEquals("fBH", master.getPkFieldID());
		EditReportDataset detail = analyse.getEditReportDatasetMap().get("明细表");
		assertEquals("fXM", detail.getFieldList().get(1).getFieldID());
		// The first record is all nulls, one per field, and the "begin"/"end" markers themselves
		// are not records; the Number-typed cell comes back as the text "1".
		assertEquals(Arrays.asList(Arrays.asList(null, null), Arrays.asList("1", "张三")), detail.getRecordList());
		// a second block reads its own dataset; text ending with a dot names no field
		assertEquals(Arrays.asList(Arrays.asList((String) null), Arrays.asList("甲")), analyse.getEditReportDatasetMap().get("其他表").getRecordList());
		// A TreeSet sorts the keys, so the check does not depend on the map's iteration order.
		assertEquals("[其他表, 明细表, 综合表]", new TreeSet<String>(analyse.getEditReportDatasetMap().keySet()).toString());
		// a select without a comment
		analyse.transformer();
		// transformer() rewrites cell B1 in place, replacing each Chinese name with its uppercase
		// pinyin initials.
		assertEquals("MXB.select(MXB.BH)", wb.getSheet(0).getCell(1, 0).getValue());
	}

	@Test
	public void translatesChineseToPinyin() {
		assertEquals("baobiao", PinyinUtil.translateString("报表"));
		assertEquals("bb", PinyinUtil.translateStringFirst("报表"));
		// ü is written as "v".
		assertEquals("lv", PinyinUtil.translateString("吕"));
		// The prefix and the ASCII "ID" pass through unchanged; only the Chinese characters are
		// reduced to initials.
		assertEquals("fYGID", PinyinUtil.translateStringFirst2("f", "员工ID"));
	}
}
