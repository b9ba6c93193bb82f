/*
 * Top node of the report tree: it has no parent, returns itself as its document, and creates the
 * Report lazily. transform builds an empty dom4j document and fills it from the report using the
 * context's default dataset.
 */
package com.callavel.report;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * 报表文档节点
 *
 */
public class ReportDocument extends ReportNode {

	private Report report;
	static Logger logger = Logger.getLogger(ReportDocument.class);
	ReportDocument() {

	}

	public ReportElement getParent() {
		return null;
	}

	public ReportDocument getReportDocument() {
		return this;
	}

	/**
	 * 取得Report元素
	 */
	public Report getReport() {
		if (report == null) {
			report = new Report();
		}
		return report;
	}

	/**
	 * 取得节点类型
	 * 
	 * @return 文档节点类型
	 * @see ReportNode#getNodeType()
	 */
	public short getNodeType() {
		return DOCUMENT;
	}
	
	public Document transform(TransformContext context) throws ReportTransformException {
		return transform(context, false);
	}

	/**
	 * Reads the report field directly, so getReport must have been called first; otherwise the
	 * field is null.
	 */
	public Document transform(TransformContext context,boolean useTempFile) throws ReportTransformException {
		Document docResult = DocumentFactory.getInstance().createDocument();
		// 转换成文档，这里会完成layout-set、content-set两部分的转换
		report.transformDocument(docResult, context,
				context.getDefaultDataset());
		return docResult;
	}

}
