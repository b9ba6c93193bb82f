package com.callavel.report;

/**
 * Declares no fields or methods and carries no behaviour of its own.
 */
class ReportElementList$1 {}
