/*
 * Root element of a report definition. During parsing it accepts at most one each of model,
 * layout-set and content-set, keeping each in a field as well as in contents. transformDocument
 * gets the result root from the convertor, prepares output on it, and then transforms layout-set
 * before content-set into that root. For PDF output it afterwards marks the final block of the
 * last table with id lastblock.
 */
package com.callavel.report;

import com.callavel.report.convertor.PDFConvertor;

import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.Attributes;

/**
 * rpt文档的根元素
 * 
 */
public class Report extends RDLElement {
	// 唯一的model子元素
	private Model model;

	// 唯一的layout-set子元素
	private LayoutSet layoutSet;

	// 唯一的content-set子元素
	private ContentSet contentSet;

	Report() {
		super("report");
	}

	/**
	 * A second model, layout-set or content-set throws; so does any other element or a non-RDL
	 * namespace. The field stays set after the first one, so the check depends on one Report per
	 * parse.
	 */
	ReportElement addElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attributes)
			throws ReportConstructException {
		if (ReportConstants.URL_RDL.equalsIgnoreCase(namespaceURI)) {
			if ("model".equals(localName)) {
				if (model != null)
					throw new ReportConstructException("只能有一个model元素");
				model = new Model();
				contents.addReportElement(model);
				model.setParent(this);
				model.loadAttributes(attributes);
				return model;
			} else if ("layout-set".equals(localName)) {
				if (layoutSet != null)
					throw new ReportConstructException("只能有一个layout-set元素");
				layoutSet = new LayoutSet();
				contents.addReportElement(layoutSet);
				layoutSet.setParent(this);
				layoutSet.loadAttributes(attributes);
				return layoutSet;
			} else if ("content-set".equals(localName)) {
				if (contentSet != null)
					throw new ReportConstructException("只能有一个content-set元素");
				contentSet = new ContentSet();
				contents.addReportElement(contentSet);
				contentSet.setParent(this);
				contentSet.loadAttributes(attributes);
				return contentSet;
			}
		}
		throw new ReportConstructException(namespaceURI, localName,
				qualifiedName, this);
	}

	public short getNodeType() {
		return REPORT;
	}

	public Model getModel() {
		return model;
	}

	public LayoutSet getLayoutSet() {
		return layoutSet;
	}

	public ContentSet getContentSet() {
		return contentSet;
	}

	/**
	 * Needs both layout-set and content-set to have been parsed, because both are dereferenced
	 * without a null check. The model is not used here.
	 */
	Element transformDocument(Document docResult, TransformContext context,
			Element dataset) throws ReportTransformException {
		Element elemResult = context.getConvertor().addRoot(docResult);
		this.prepareOutput(elemResult);
		// 根据layoutSet元素构造布局部分
		layoutSet.transform(elemResult, context, dataset);
		// 根据contentSet元素构造Content以下部分
		contentSet.transform(elemResult, context, dataset);
		// PDF输出时给最后一个表格最后一个单元格的最后一个block加上id属性
		if (context.getConvertor() instanceof PDFConvertor) {
			// Selects the last block of the last cell in the last row of the last table in
			// fo:flow. With no such table nothing is marked.
			String lastBlockXpath = "//fo:flow/fo:table[last()]/fo:table-body/fo:table-row[last()]/fo:table-cell[last()]/fo:block[last()]";
			Element lastBlock = (Element) elemResult.selectSingleNode(lastBlockXpath);
			if(lastBlock != null)
				lastBlock.addAttribute("id", "lastblock");
		}
		return elemResult;
	}

}
