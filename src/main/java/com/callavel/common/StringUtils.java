/*
 * Splits a string on a regular expression while keeping each matched separator as its own element,
 * in order.
 */
package com.callavel.common;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 提供字符串处理辅助方法
 *
 */
public class StringUtils {
	/**
	 * e.g. "a1b2" with "\\d": "a", "1", "b", "2" are added, then the empty tail after position 4,
	 * which the trailing trim removes.
	 */
	public static String[] splitWithReg(String source, String regex){
		 String[] tempList;
		 int lastNotMatch=0;
		 ArrayList list=new ArrayList();
		 
		 Pattern p=Pattern.compile(regex);
		 Matcher m=p.matcher(source);
		 while(m.find()){
			 if(m.start()!=lastNotMatch){
				 String unmatch=source.substring(lastNotMatch,m.start());
				 if(!unmatch.equals("")){
					 list.add(unmatch);
				 }
			 }
			 
			 lastNotMatch=m.end();
			 
			 list.add(source.substring(m.start(),m.end()));
		 }
		 
		 // No match leaves lastNotMatch at 0, so the whole source comes back as the single
		 // element.
		 if(lastNotMatch==0){
			 tempList=new String[1];
			 tempList[0]=source.toString();
			 return tempList;
		 }
		 
		 list.add(source.subSequence(lastNotMatch,source.length()).toString());
		 
		 // 去掉尾部空值
		 int listSize=list.size();
         // Counts down past every trailing empty string.
         for (int i = listSize; i > 0 && list.get(i-1).equals("");i--) listSize--;
		 
		 tempList = new String[listSize];
         return (String[]) list.subList(0, listSize).toArray(tempList);
	    }
}
