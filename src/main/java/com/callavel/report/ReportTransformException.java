/*
 * Signals a failure while transforming a report; extending SAXException lets it be thrown from SAX
 * callbacks such as ReportHandler.endDocument.
 */
package com.callavel.report;

import org.xml.sax.SAXException;

/**
 * 该类代表了转换异常
 *
 */
public class ReportTransformException extends SAXException {
    public ReportTransformException() {
		super();
    }

	public ReportTransformException(Exception e) {
		super(e);
	}

	public ReportTransformException(String message, Exception e) {
		super(message, e);
	}

	public ReportTransformException(String message) {
		super(message);
	}
}
