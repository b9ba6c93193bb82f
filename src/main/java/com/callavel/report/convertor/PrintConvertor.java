/*
 * Produces PDF exactly like PDFConvertor but reports the type "print".
 */
package com.callavel.report.convertor;

public class PrintConvertor extends PDFConvertor {
	@Override
	public String getType() {
		return "print";
	}
}
