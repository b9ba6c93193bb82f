/*
 * Holds the comment keys that report cells are read by and the prefixes placed before generated
 * field and table IDs.
 */
package com.callavel.report.edit;

public class EditReportConstants {
	public static String _IS_MASTER_DATASET = "is-master-dataset";//是否主数据集
	public static String _MASTER_DATASET = "master-dataset";
	public static String _MAIN_FIELD = "main-field";
	public static String _EDIT_STYLE="edit-style";//字段编辑样式
	public static String _POSITION="position";//控件绑定在单元格的位置
	public static final String _FIELD_PREFIX = "f";
	public static final String _TABLE_PREFIX = "R_";
}
