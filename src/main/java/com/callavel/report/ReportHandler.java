/*
 * Builds a ReportDocument from SAX events. startDocument creates the document, the first start tag
 * is bound to the document's report element and loads its attributes, and each nested start tag is
 * created by the current element's addElement, whose return value becomes the current element.
 * endElement checks that the closing tag matches the current element by local name and namespace,
 * then moves up to its parent; character data goes to the current element's rejectText.
 */
package com.callavel.report;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 该类用于读取ReportDocument
 */

public class ReportHandler extends DefaultHandler {
	private ReportDocument document;
	private ReportElement currentElement;

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentElement == null)
			throw new ReportConstructException("ReportDocument不允许直接出现文本子元素");
		else
			currentElement.rejectText(new String(ch, start, length));
	}

	public void startDocument() throws SAXException {
		// One handler builds one document; a second startDocument on the same instance throws.
		if (document != null)
			throw new ReportConstructException("ReportDocument已经存在");
		document = new ReportDocument();
	}

	public void endDocument() throws SAXException {
		if (document == null)
			throw new ReportTransformException("ReportDocument不存在");
	}

	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attrs) throws SAXException {
		if (document == null) {
			throw new ReportConstructException("ReportElement必须位于ReportDocument内部");
		}
		if (currentElement == null) {
			currentElement = document.getReport();
			currentElement.loadAttributes(attrs);
		} else {
			currentElement = currentElement.addElement(namespaceURI, localName,
					qualifiedName, attrs);
		}
	}

	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		if (currentElement == null) {
			throw new ReportConstructException("标签[" + namespaceURI + "]["
					+ localName + "][" + qualifiedName + "]没找到匹配的开始标签");
		} else if (!currentElement.localName.equals(localName)
				|| (namespaceURI != null && !namespaceURI
						.equals(currentElement.namespaceURI))
				|| (namespaceURI == null && namespaceURI != currentElement.namespaceURI)) {
			throw new ReportConstructException("标签[" + namespaceURI + "]["
					+ localName + "][" + qualifiedName + "]没找到匹配的开始标签");
		} else {
			currentElement = currentElement.getParent();
		}
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// SAX reports prefix mappings before the start tag that declares them, so a declaration is
		// stored on the element that is current at that moment, or on the document before the
		// first element.
		if (currentElement != null) {
			currentElement.addNamespace(prefix, uri);
		} else {
			document.addNamespace(prefix, uri);
		}
	}

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	public ReportDocument getReportDocument() {
		return document;
	}

}
