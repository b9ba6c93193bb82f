/*
 * Declares an empty public class with no members.
 */
package com.callavel.report;

public class ReportUtils {
}
