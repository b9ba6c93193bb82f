/*
 * Reaches the report context by class name at run time through reflection; both methods print the
 * stack trace and return null on any failure.
 */
package com.callavel.common;

import java.lang.reflect.Method;
import java.util.Map;

public class Utils {
	public static Object getReportContext(){
		Object result=null;
		try {
			Class clazz=Class.forName("com.callavel.report.common.ReportContext");
			Method method=clazz.getMethod("getReportContext",new Class[]{});
			// Invoking with a null target calls getReportContext as a static method.
			result=method.invoke(null,new Object[]{});
		} catch (Exception e){
			System.out.println("--getReportContext error--");
			e.printStackTrace();
		}
		return result;
	}
	
	public static Map<String, Map<String, String>> getLinkParams(){
		Map<String, Map<String, String>> result=null;
		Object reportContext=getReportContext();
		// Without a context, or when the call fails, the result stays null.
		if(null!=reportContext){
			Class clazz=reportContext.getClass();
			Method method;
			try {
				method = clazz.getMethod("getLinkParams",new Class[]{});
				result=(Map<String, Map<String, String>>)method.invoke(reportContext,new Object[]{});
			} catch (Exception e) {
				System.out.println("--getReportContext getLinkParams error--");
				e.printStackTrace();
				result=null;
			}
		}
		return result;
	}
}
