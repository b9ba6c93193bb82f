/*
 * Produces PDF exactly like PDFConvertor but reports the type "preview".
 */
package com.callavel.report.convertor;

public class PreviewConvertor extends PDFConvertor {
	@Override
	public String getType() {
		return "preview";
	}
}
