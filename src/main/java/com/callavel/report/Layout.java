/*
 * Represents one page layout holding up to five regions (body, before, after, start, end), each at
 * most once. Transform first writes this layout's page width and height onto the shared default
 * layout from DefaultConfigure, swapped when the context orientation is Landscape. It then asks
 * the convertor for a simple page master and transforms each of its own regions into it. Where a
 * region is absent, the matching region of the default layout is used. getOrCreateRegion fetches a
 * region by name and creates and registers it when missing.
 */
package com.callavel.report;

import com.callavel.report.convertor.XSL_FOConvertor;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class Layout extends RDLElement {
	/**
	 * Each region field is set by addElement or getOrCreateRegion, and the same region is also
	 * held in contents.
	 */
	LayoutRegion bodyRegion;
	LayoutRegion beforeRegion;
	LayoutRegion afterRegion;
	LayoutRegion startRegion;
	LayoutRegion endRegion;

	Layout() {
		super("layout");
	}

	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)
				&& "layout-region".equals(localName)) {
			LayoutRegion region = new LayoutRegion();
			region.setParent(this);
			region.loadAttributes(atts);
			// The region kind comes from the region attribute, which defaults to body, and a kind
			// that is already set falls through every branch and throws. For example, two
			// layout-region children with no region attribute both count as body, so the second
			// one raises.
			if (bodyRegion == null && region.isBody()) {
				bodyRegion = region;
				this.contents.addReportElement(region);
			} else if (beforeRegion == null && region.isBefore()) {
				beforeRegion = region;
				this.contents.addReportElement(region);
			} else if (afterRegion == null && region.isAfter()) {
				afterRegion = region;
				this.contents.addReportElement(region);
			} else if (startRegion == null && region.isStart()) {
				startRegion = region;
				this.contents.addReportElement(region);
			} else if (endRegion == null && region.isEnd()) {
				endRegion = region;
				this.contents.addReportElement(region);
			} else {
				throw new ReportConstructException(
						"Layout中只能出现一个body,before,after,start或者end");
			}
			return region;
		}
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}
	public short getNodeType() {
		return LAYOUT;
	}

	/**
	 * Defaults to "any" when no position attribute is present, so a layout without one is matched
	 * by isAny.
	 */
	public String getPosition() {
		return getAttributeValue("position", "any");
	}

	public boolean isFirst() {
		return "first".equals(getPosition());
	}

	public boolean isRest() {
		return "rest".equals(getPosition());
	}

	public boolean isOdd() {
		return "odd".equals(getPosition());
	}

	public boolean isEven() {
		return "even".equals(getPosition());
	}

	public boolean isAny() {
		return "any".equals(getPosition());
	}

	public LayoutRegion getBody() {
		return this.bodyRegion;
	}
	public void setBody(LayoutRegion bodyRegion) {
		this.bodyRegion = bodyRegion;
	}
	public LayoutRegion getBefore() {
		return this.beforeRegion;
	}
	public void setBefore(LayoutRegion beforeRegion) {
		this.beforeRegion = beforeRegion;
	}
	public LayoutRegion getAfter() {
		return this.afterRegion;
	}
	public void setAfter(LayoutRegion afterRegion) {
		this.afterRegion = afterRegion;
	}
	public LayoutRegion getStart() {
		return this.startRegion;
	}
	public void setStart(LayoutRegion startRegion) {
		this.startRegion = startRegion;
	}
	public LayoutRegion getEnd() {
		return this.endRegion;
	}
	public void setEnd(LayoutRegion endRegion) {
		this.endRegion = endRegion;
	}
	Element transform(Element parentElement, TransformContext context, Element rowElement) throws ReportTransformException {
		Layout defaultLayout = DefaultConfigure.getInstance().getDefaultLayout();
		Element masterElement;
		String width = this.getAttributeValue("page-width");
		String height = this.getAttributeValue("page-height");
		// Landscape swaps the values: a page-width of 210mm and a page-height of 297mm are stored
		// as page-width 297mm and page-height 210mm.
		if ("Landscape".equalsIgnoreCase(context.getLayout())) {
			defaultLayout.addAttribute("page-width", height);
			defaultLayout.addAttribute("page-height", width);
		}else{
			defaultLayout.addAttribute("page-width", width);
			defaultLayout.addAttribute("page-height", height);	
		}
		masterElement = context.getConvertor().addSimplePageMaster(parentElement, this);
		// Each missing region is replaced by the default layout's region of the same kind, so the
		// default layout must define all five.
		if (this.bodyRegion != null)
			this.bodyRegion.transform(masterElement, context, rowElement);
		else
			defaultLayout.bodyRegion.transform(masterElement, context, rowElement);
		if (this.beforeRegion != null)
			this.beforeRegion.transform(masterElement, context, rowElement);
		else
			defaultLayout.beforeRegion.transform(masterElement, context, rowElement);
		if (this.afterRegion != null)
			this.afterRegion.transform(masterElement, context, rowElement);
		else
			defaultLayout.afterRegion.transform(masterElement, context, rowElement);
		if (this.startRegion != null)
			this.startRegion.transform(masterElement, context, rowElement);
		else
			defaultLayout.startRegion.transform(masterElement, context, rowElement);
		if (this.endRegion != null)
			this.endRegion.transform(masterElement, context, rowElement);
		else
			defaultLayout.endRegion.transform(masterElement, context, rowElement);
		//如果是按列打印，且有设置列数，则增加属性
		if(context.getConvertor() instanceof XSL_FOConvertor && this.getAttributeValue("ColCount")!=null){
			// Runs only for the XSL-FO convertor when ColCount is set, and copies the value to
			// column-count on the page master's fo:region-body child. If that child is absent,
			// nothing is added.
			org.dom4j.Element region=(org.dom4j.Element)masterElement.selectSingleNode("fo:region-body");
			if(region!=null)
				region.addAttribute("column-count", this.getAttributeValue("ColCount"));
		}
		return masterElement;
	}
	public String getPageType() {
		return this.getAttributeValue("master-name");
	}
	/**
	 * The names start, end, before and after return their region if present, and any other name,
	 * "body" included, maps to the body region. regionName must be non-null once a body exists,
	 * since matches is called on it.
	 */
	LayoutRegion getOrCreateRegion(String regionName) {
		if ("start".equals(regionName)&& startRegion != null)
			return startRegion;
		if ("end".equals(regionName) && endRegion != null)
			return endRegion;
		if ("before".equals(regionName) && beforeRegion != null)
			return beforeRegion;
		if ("after".equals(regionName) && afterRegion != null)
			return afterRegion;
		if (bodyRegion != null && !regionName.matches("start|end|before|after"))
			return bodyRegion;
		// A missing region is created, added to contents and tagged with a region attribute, so
		// isBody and the other checks agree with the field that holds it.
		LayoutRegion result = new LayoutRegion();
		result.setParent(this);
		this.contents.addReportElement(result);
		if ("start".equals(regionName)) {
			startRegion = result;
			result.addAttribute("region", "start");
		}else if ("end".equals(regionName)) {
			endRegion = result;
			result.addAttribute("region", "end");
		}else if ("before".equals(regionName)) {
			beforeRegion = result;
			result.addAttribute("region", "before");
		}else if ("after".equals(regionName)) {
			afterRegion = result;
			result.addAttribute("region", "after");
		}else{
			bodyRegion = result;
			result.addAttribute("region", "body");			
		}
		return result;		
	}
}
