/*
 * Renders through the inherited RTF path and only reports the type "doc".
 */
package com.callavel.report.convertor;

public class DocConvertor extends RTFConvertor {
	@Override
	public String getType() {
		return "doc";
	}
}
