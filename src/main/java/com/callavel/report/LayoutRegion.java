/*
 * Describes one region of a page layout, chosen by its region attribute (body by default), and
 * takes no child elements. On transform it asks the context's convertor to add the matching FO
 * region under the page master element and returns that new element.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class LayoutRegion extends RDLElement {

	LayoutRegion() {
		super("layout-region");
	}

	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		// Every child element is rejected.
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return LAYOUT_REGION;
	}

	public String getRegion() {
		return getAttributeValue("region", "body");
	}

	public boolean isBody() {
		return "body".equals(getRegion());
	}

	public boolean isBefore() {
		return "before".equals(getRegion());
	}

	public boolean isAfter() {
		return "after".equals(getRegion());
	}

	public boolean isStart() {
		return "start".equals(getRegion());
	}

	public boolean isEnd() {
		return "end".equals(getRegion());
	}

	Element transform(Element parentElement, TransformContext context, Element rowElement) throws ReportTransformException {
		Element regionElement= null;
		if (this.isBefore())
			regionElement=context.getConvertor().addRegionBefore(parentElement, this);
		else if (this.isAfter())
			regionElement=context.getConvertor().addRegionAfter(parentElement, this);
		else if (this.isStart())
			regionElement=context.getConvertor().addRegionStart(parentElement, this);
		else if (this.isEnd())
			regionElement=context.getConvertor().addRegionEnd(parentElement, this);
		else if (this.isBody())
			regionElement=context.getConvertor().addRegionBody(parentElement, this);
		// A region value other than the five known names matches no branch, so nothing is added
		// and null is returned.
		return regionElement;
	}
}
