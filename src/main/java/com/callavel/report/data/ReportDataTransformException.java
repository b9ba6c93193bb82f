/*
 * Unchecked exception thrown when building or applying a report data stylesheet fails, keeping the
 * message and cause.
 */
package com.callavel.report.data;

public class ReportDataTransformException extends RuntimeException {
	public ReportDataTransformException(String message, Exception e) {
		super(message, e);
	}
}
