/*
 * Represents an RDL style element whose children may only be alignment, font, interior,
 * numberFormat or borders. Each accepted child becomes a Dom4jElement built from this style and
 * the tag's names, is stored in its own field and in contents, and is returned so the handler
 * makes it the current element. Transforming hands the whole style to the convertor's addStyle.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

public class Style extends RDLElement {

	private Dom4jElement alignment;
	private Dom4jElement font;
	private Dom4jElement interior;
	private Dom4jElement numberFormat;
	private Dom4jElement borders;

	Style() {
		super("style");
	}

	ReportElement addElement(String namespaceURL, String localName,
			String qualifiedName, Attributes attrs) throws ReportConstructException {
		// Children are matched by local name only; their namespace is not checked, unlike in
		// Styles.
		if ("alignment".equals(localName)) {
			alignment = new Dom4jElement(this, namespaceURL, localName, qualifiedName);
			alignment.loadAttributes(attrs);
			contents.addReportElement(alignment);
			return alignment;
		} else if ("font".equals(localName)) {
			font = new Dom4jElement(this, namespaceURL, localName, qualifiedName);
			font.loadAttributes(attrs);
			contents.addReportElement(font);
			return font;
		} else if ("interior".equals(localName)) {
			interior = new Dom4jElement(this, namespaceURL, localName, qualifiedName);
			interior.loadAttributes(attrs);
			contents.addReportElement(interior);
			return interior;
		} else if ("numberFormat".equals(localName)) {
			numberFormat = new Dom4jElement(this, namespaceURL, localName, qualifiedName);
			numberFormat.loadAttributes(attrs);
			contents.addReportElement(numberFormat);
			return numberFormat;
		} else if ("borders".equals(localName)) {
			borders = new Dom4jElement(this, namespaceURL, localName, qualifiedName);
			borders.loadAttributes(attrs);
			contents.addReportElement(borders);
			return borders;
		}
		// Any other child name aborts construction with an exception naming the tag and this
		// element.
		throw new ReportConstructException(namespaceURL, localName, qualifiedName, this);
	}

	@Override
	public short getNodeType() {
		return NODE;
	}

	@Override
	Element transform(Element output, TransformContext context, Element repeatIndicesContainer) throws ReportTransformException {
		return context.getConvertor().addStyle(output, this);
	}
}
