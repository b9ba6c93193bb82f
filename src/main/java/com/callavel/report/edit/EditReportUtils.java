/*
 * Text helpers for report expressions: extracting a dataset.field reference from a parenthesised
 * argument list and testing for digit-only text.
 */
package com.callavel.report.edit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditReportUtils {
	// 匹配括号中以逗号或右括号结束的字段，如(员工.姓名)，字段两端允许有多个空格
	public static final String REGEXPR_REPEAT_FIELD = "\\([ ]*([\u4e00-\u9fa5\\w]+\\.?[\u4e00-\u9fa5\\w]+)[ ]*\\,|\\([ ]*([\u4e00-\u9fa5\\w]+\\.?[\u4e00-\u9fa5\\w]+)[ ]*\\)";

	public EditReportUtils() {

	}

	// 从 (综合表.主键,...) 中取出 综合表.主键，无匹配时返回原表达式
	public static String getRepeatFieldIDWithDataSet(String exp) {
		// 通过正则表达式抽取字段ID
		Pattern pattern = Pattern.compile(REGEXPR_REPEAT_FIELD);
		Matcher matcher = pattern.matcher(exp);
		// 正则表达式中有两个分组，分别对应两种结束写法
		if (matcher.find()) {
			// Group 1 holds a reference ended by a comma, group 2 one ended by a closing
			// parenthesis; for "(emp.name, x)" group 1 is "emp.name".
			for (int i = 1; i <= 2; i++) {
				String _id = matcher.group(i);
				if (_id != null) {
					exp = _id;
					break;
				}
			}
		}
		exp = exp.trim();
		return exp;
	}
	
	public static boolean isNumeric(String str) { 
	     // The pattern allows zero digits, so the empty string counts as numeric.
	     Pattern pattern = Pattern.compile("[0-9]*"); 
	     return pattern.matcher(str).matches();    
	}
	
	
	public static void main(String[] args){
		String str  = EditReportUtils.getRepeatFieldIDWithDataSet("综合表.编号");
		System.out.println(str);
	}
}
