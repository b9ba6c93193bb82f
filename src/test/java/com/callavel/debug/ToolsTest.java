/*
 * Runs three command-line tools in a chain under target/tools-test, each reading the previous
 * one's output. They turn source data into report data, report data into FO, and FO into PDF, with
 * conf as the last tool's first argument.
 */
package com.callavel.debug;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;

import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * 命令行工具：源数据到报表数据、报表到FO、FO到PDF
 */
public class ToolsTest {
	@Test
	public void toolsWriteTheirOutputs() throws Exception {
		File dir = new File("target/tools-test");
		dir.mkdirs();
		String data = new File(dir, "data.xml").getPath();
		String fo = new File(dir, "report.fo").getPath();
		String pdf = new File(dir, "report.pdf").getPath();
		ReportDataDebugger.main(new String[] { "src/test/resources/report.xml", "src/test/resources/source.xml", data });
		assertEquals(5, new SAXReader().read(new File(data)).selectNodes("//*[@id='orders']/root/record").size());
		XReport2XSL_FODebugger.main(new String[] { "src/test/resources/report.xml", data, fo, "fo" });
		assertEquals("root", new SAXReader().read(new File(fo)).getRootElement().getName());
		FO2PDF.main(new String[] { "conf", fo, pdf });
		// Only the first four bytes are read, which is enough for the PDF signature.
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(pdf);
		in.read(head);
		in.close();
		assertEquals("%PDF", new String(head, "ISO-8859-1"));
	}
}
