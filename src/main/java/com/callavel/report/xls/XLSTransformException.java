package com.callavel.report.xls;

/**
 * excel 报表转换 rdl 时抛出的异常。
 */
public class XLSTransformException extends RuntimeException {

	/**
	 * Unchecked, so methods can throw it without declaring it.
	 */
	public XLSTransformException(String msg) {
		super(msg);
	}
	
}
