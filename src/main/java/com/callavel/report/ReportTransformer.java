/*
 * Entry point that wraps the report, the data document and the render format in a TransformContext
 * and hands them to ReportDocument.transform.
 */
package com.callavel.report;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class ReportTransformer {
	static Logger logger = Logger.getLogger(ReportTransformer.class);

	/**
	 * pdf、rtf、preview、print格式使用临时文件
	 */
	public static boolean useTempFile(String renderFormat) {
		// Case-sensitive match; null or any other format gives false.
		return "pdf".equals(renderFormat) || "rtf".equals(renderFormat)
				|| "preview".equals(renderFormat)
				|| "print".equals(renderFormat);
	}

	public static Document transform(ReportDocument report, Document data,
			String renderFormat) throws Exception {
		return report.transform(new TransformContext(report, data,
				renderFormat), useTempFile(renderFormat));
	}

}
