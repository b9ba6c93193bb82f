/*
 * A SAXException subclass, so construction errors can be thrown from SAX parsing callbacks. One
 * constructor builds a message naming the disallowed element and its parent.
 */
package com.callavel.report;

import org.xml.sax.SAXException;

public class ReportConstructException extends SAXException {

	public ReportConstructException() {
		super();
	}

	public ReportConstructException(Exception e) {
		super(e);
	}

	public ReportConstructException(String message, Exception e) {
		super(message, e);
	}

	public ReportConstructException(String message) {
		super(message);
	}

	/**
	 * The message lists the namespace, local name and qualified name in brackets, followed by the
	 * parent element's local name.
	 */
	public ReportConstructException(String namespaceURI, String localName,
			String qualifiedName, ReportElement parent) {
		super("[" + namespaceURI + "]" + "[" + localName + "]" + "["
				+ qualifiedName + "]不允许出现在元素["
				+ parent.getLocalName() + "]下");
	}
}
