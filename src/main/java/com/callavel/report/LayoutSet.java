/*
 * Groups the page layouts of a report. On transform it asks the convertor for a layout master set,
 * transforms each Layout into it as a page master and records which page positions the layouts
 * cover. It then adds one page sequence master whose repeatable alternatives hold one conditional
 * reference per covered position. getLayout reports Landscape when any layout has a non-empty
 * Orientation attribute.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class LayoutSet extends RDLElement {

	LayoutSet() {
		super("layout-set");
	}

	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		// Only RDL layout children are accepted, so every entry in contents is a Layout, which the
		// cast in transform relies on.
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)
				&& "layout".equals(localName)) {
			Layout result = new Layout();
			result.setParent(this);
			result.loadAttributes(atts);
			this.contents.addReportElement(result);
			return result;
		}
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}

	public short getNodeType() {
		return LAYOUT_SET;
	}

	Element transform(Element parentElement, TransformContext context,
			Element rowElement) throws ReportTransformException {
		Element layoutMasterSet = context.getConvertor()
				.addLayoutMasterSet(parentElement);
		boolean hasFirst = false;
		boolean hasRest = false;
		boolean hasOdd = false;
		boolean hasEven = false;
		boolean hasAny = false;
		int masterCount = this.contents.size();
		for (int i = 0; i < masterCount; i++) {
			Layout layout = (Layout) contents.getReportElement(i);
			layout.transform(layoutMasterSet, context, rowElement);
			// The flags only record whether a position occurs, so two layouts with position first
			// still yield a single first condition.
			hasAny = hasAny || layout.isAny();
			hasFirst = hasFirst || layout.isFirst();
			hasRest = hasRest || layout.isRest();
			hasOdd = hasOdd || layout.isOdd();
			hasEven = hasEven || layout.isEven();
		}
		Element pageSequenceMaster = context.getConvertor()
				.addPageSequenceMaster(layoutMasterSet);
		Element alternatives = context.getConvertor()
				.addRepeatablePageMasterAlternatives(pageSequenceMaster);
		// 添加条件
		if (hasFirst) {
			Element condition = context.getConvertor()
					.addConditionalPageMasterReference(alternatives);
			condition.addAttribute("master-reference", "page-first");
			condition.addAttribute("page-position", "first");
		}
		if (hasRest) {
			Element condition = context.getConvertor()
					.addConditionalPageMasterReference(alternatives);
			condition.addAttribute("master-reference", "page-rest");
			condition.addAttribute("page-position", "rest");
		}
		if (hasOdd) {
			Element condition = context.getConvertor()
					.addConditionalPageMasterReference(alternatives);
			condition.addAttribute("master-reference", "page-odd");
			condition.addAttribute("odd-or-even", "odd");
		}
		if (hasEven) {
			Element condition = context.getConvertor()
					.addConditionalPageMasterReference(alternatives);
			condition.addAttribute("master-reference", "page-even");
			condition.addAttribute("odd-or-even", "even");
		}
		if (hasAny) {
			// The any condition sets both page-position and odd-or-even to any.
			Element condition = context.getConvertor()
					.addConditionalPageMasterReference(alternatives);
			condition.addAttribute("master-reference", "page-any");
			condition.addAttribute("page-position", "any");
			condition.addAttribute("odd-or-even", "any");
		}
		return layoutMasterSet;
	}

	void prepareOutput(Element parentDomElement)
			throws ReportTransformException {
	}
	public String getPageType() {
		return this.getAttributeValue("master-name");
	}
	/**
	 * Any non-empty Orientation value counts, without its value being inspected. Null means no
	 * layout has one.
	 */
	public String getLayout(){
		ReportElementList layouts=this.getContents();
		for(int i=0;i<layouts.elementCount;i++){
			ReportElement layout=layouts.getReportElement(i);
			if(layout.getAttribute("Orientation")!=null && !"".equals(layout.getAttribute("Orientation").getValue()))
				return "Landscape";
		}
		return null;
	}
}
