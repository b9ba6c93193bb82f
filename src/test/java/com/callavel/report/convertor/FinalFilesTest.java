/*
 * Turns rendered reports into final files through ConvertorManager and checks them: PDF and RTF by
 * their first bytes, and xls by reading it back with POI. Further tests cover HTML cells,
 * first-page layouts, barcodes, xls background images and merged numbers, and a convertor added
 * through services. The configuration path is set to conf once for the class; the xls image test
 * points it elsewhere and restores it in finally.
 */
package com.callavel.report.convertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.junit.BeforeClass;
import org.junit.Test;

import com.callavel.report.ConvertorManager;
import com.callavel.report.DefaultConfigure;
import com.callavel.report.xml.XReportXMLWriter;

import static com.callavel.report.CoreJobsTest.render;
import static com.callavel.report.CoreJobsTest.texts;

/**
 * 生成最终文件：PDF、RTF、xls
 */
public class FinalFilesTest {
	@BeforeClass
	public static void configure() {
		// Runs once before any test, so every convertor here sees the FOP configuration in conf.
		DefaultConfigure.getInstance().setPath("conf");
	}

	/**
	 * root/document中Base64编码的文件
	 */
	static byte[] generate(String report, String fmt) throws Exception {
		Document result = ConvertorManager.getInstance().CreateConvertor(fmt).generateDocument(render(report, fmt));
		// Without a root/document the text is empty, the decoded array has no bytes, and head then
		// fails with an IndexOutOfBoundsException.
		return Base64.getMimeDecoder().decode(result.valueOf("/root/document"));
	}

	static String head(byte[] bytes, int length) throws Exception {
		// ISO-8859-1 maps each byte to one character, so binary headers compare byte for byte.
		return new String(bytes, 0, length, "ISO-8859-1");
	}

	@Test
	public void generatesFinalFiles() throws Exception {
		for (String fmt : new String[] { "pdf", "print", "preview" }) {
			// pdf, print and preview are all expected to give a PDF.
			assertEquals(fmt, "%PDF", head(generate("report.xml", fmt), 4));
		}
		for (String fmt : new String[] { "rtf", "doc" }) {
			// rtf and doc both give RTF.
			assertEquals(fmt, "{\\rtf", head(generate("report.xml", fmt), 5));
		}
		HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(generate("report.xml", "xls")));
		assertEquals("Sales by customer", xls.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		// Row 0 holds the title and row 2 the first customer.
		assertEquals("Delta Co", xls.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
		Document fo = render("report.xml", "fo");
		// The fo convertor is expected to return the very document it receives.
		assertSame(fo, ConvertorManager.getInstance().CreateConvertor("fo").generateDocument(fo));
	}

	@Test
	public void generatesBytesFromFileOrDocument() throws Exception {
		File file = File.createTempFile("report", ".fo");
		// The file is removed when the JVM exits.
		file.deleteOnExit();
		XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		writer.write(render("report.xml", "pdf"));
		writer.close();
		// generateByte takes a File here and a Document for xls below.
		assertEquals("%PDF", head(ConvertorManager.getInstance().CreateConvertor("pdf").generateByte(file), 4));
		// RTF needs the FO written for "doc", as RTFConvertor writes it
		writer = new XReportXMLWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), OutputFormat.createCompactFormat());
		((XReportXMLWriter) writer).setType("doc");
		// Written with the "doc" rewrite set above, so each page-sequence names a
		// simple-page-master directly.
		writer.write(render("report.xml", "rtf"));
		writer.close();
		assertEquals("{\\rtf", head(ConvertorManager.getInstance().CreateConvertor("rtf").generateByte(file), 5));
		byte[] xls = ConvertorManager.getInstance().CreateConvertor("xls").generateByte(render("report.xml", "xls"));
		assertEquals(1, new HSSFWorkbook(new ByteArrayInputStream(xls)).getNumberOfSheets());
	}

	@Test
	public void rendersHtmlCells() throws Exception {
		Document xhtml = render("html-report.xml", "xhtml");
		assertEquals("bold", xhtml.valueOf("//*[local-name()='td']//b"));
		Document fo = render("html-report.xml", "fo");
		// HTML markup in a cell becomes FO inlines, list items and nested tables.
		assertEquals("bold", fo.valueOf("//*[local-name()='inline'][@font-weight='bold']"));
		assertEquals("red", fo.valueOf("//*[local-name()='inline'][@color='red'][@font-size='14pt']"));
		assertEquals("one", fo.valueOf("//*[local-name()='list-item-body']"));
		assertEquals("c1", fo.valueOf("//*[local-name()='table-cell']//*[local-name()='table-cell'][@border]"));
		assertEquals("%PDF", head(generate("html-report.xml", "pdf"), 4));
		assertEquals("{\\rtf", head(generate("html-report.xml", "rtf"), 5));
	}

	@Test
	public void htmlTextKeepsItsCharacters() throws Exception {
		// The accented letter must survive the HTML-to-FO step unchanged.
		assertEquals("Café", render("html-report.xml", "fo").valueOf("(//*[local-name()='inline'])[1]").trim());
	}

	@Test
	public void rendersFirstPageLayout() throws Exception {
		Document fo = render("groups.xml", "fo");
		assertEquals("page-first", fo.valueOf("//*[@page-position='first']/@master-reference"));
		// the column count of the rest layout stays on its own page master
		assertEquals("2", fo.valueOf("//*[@master-name='page-rest']/*[local-name()='region-body']/@column-count"));
	}

	/**
	 * 条码单元格：fo:root上的barcode标记不妨碍PDF和RTF
	 */
	@Test
	public void rendersBarcodeCellToPdfAndRtf() throws Exception {
		Document fo = render("groups.xml", "pdf");
		assertTrue(fo.getRootElement().attributeValue("barcode").length() > 0);
		// each barcode has its own id
		assertEquals(2, new HashSet<String>(texts(fo, "//*[local-name()='report-barcode']/@id")).size());
		assertEquals("%PDF", head(generate("groups.xml", "pdf"), 4));
		assertEquals("{\\rtf", head(generate("groups.xml", "rtf"), 5));
	}

	@Test
	public void writesXlsNumbersBlanksAndBackgroundImages() throws Exception {
		File conf = new File("target/xls-conf");
		new File(conf, "resources").mkdirs();
		// A 2x2 PNG in the resources folder under the temporary configuration path is the image
		// that "/bg.png" is expected to resolve to.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(conf, "resources/bg.png"));
		// Changing the shared path affects every later test, hence the restore in finally.
		DefaultConfigure.getInstance().setPath(conf.getPath());
		try {
			Document xls = render("groups.xml", "xls");
			((Element) xls.selectSingleNode("//*[local-name()='Data']")).addAttribute("background", "/bg.png");
			// The first Data element was given the background attribute just above, before
			// conversion.
			HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(ConvertorManager.getInstance().CreateConvertor("xls").generateByte(xls)));
			assertEquals("png", wb.getAllPictures().get(0).suggestFileExtension());
			// the merged max over the subtotals stays a number
			HSSFSheet sheet = wb.getSheetAt(0);
			List<Double> merged = new ArrayList<Double>();
			for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
				CellRangeAddress region = sheet.getMergedRegion(i);
				HSSFCell cell = sheet.getRow(region.getFirstRow()).getCell(region.getFirstColumn());
				// Only merged regions whose top-left cell is numeric are collected, and exactly
				// one is expected.
				if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)
					merged.add(cell.getNumericCellValue());
			}
			assertEquals("[2455.24]", merged.toString());
		} finally {
			DefaultConfigure.getInstance().setPath("conf");
		}
	}

	@Test
	public void writesFoTextAndAttributesInContent() throws Exception {
		Document fo = render("groups.xml", "fo");
		assertEquals("Regions", fo.valueOf("//*[local-name()='flow']/*[local-name()='block']"));
		// The inline holding that text must carry font-weight bold.
		assertEquals("bold", fo.valueOf("//*[local-name()='flow']/*/*[local-name()='inline'][.='文具']/@font-weight"));
	}

	/**
	 * 调用方通过META-INF/services添加的转换器
	 */
	public static class CustomConvertor extends XSL_FOConvertor {
		@Override
		public String getType() {
			return "custom";
		}
	}

	@Test
	public void addsConvertorThroughServices() {
		// instanceof also proves that the manager built the subclass, not a plain XSL_FOConvertor.
		assertTrue(ConvertorManager.getInstance().CreateConvertor("custom") instanceof CustomConvertor);
	}
}
