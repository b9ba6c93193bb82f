/*
 * Turns Chinese text into pinyin spellings or initials using a character dictionary loaded once
 * from the pinyin.txt resource beside the class. Each static method creates the shared instance on
 * first use, so whichever call comes first reads the dictionary; lookups go character by
 * character, and characters missing from the dictionary pass through unchanged.
 * translateStringFirst2, used across the report code to build IDs, gives uppercase initials and
 * inserts a prefix before each run of translated characters.
 */
package com.callavel.report.edit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class PinyinUtil {
	
	private static PinyinUtil instance = null;
	private HashMap<String, PinyinEntry> pinyinTable = null;
	
	private PinyinUtil() {
		super();
		pinyinTable = new HashMap<String, PinyinEntry>();
		try {
			loadDictionary();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static PinyinUtil getInstance() {
		if (instance == null) instance = new PinyinUtil();
		return instance;
	}
	
	/**
	 * Each line is a character, a tab, then its readings separated by tabs; the first reading
	 * becomes the entry's spelling and its first letter the initial, and a later line for the same
	 * character replaces the earlier one.
	 */
	private void loadDictionary() throws IOException {
		InputStream is = this.getClass().getResourceAsStream("pinyin.txt");
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String str = null;
		while((str = br.readLine()) != null) {
			String[] sa = str.split("\t");
			PinyinEntry pe = new PinyinEntry(sa[0]);
			pe.load(sa);
			pinyinTable.put(sa[0], pe);
		}
		br.close();
	}
	
	/**
	 * 将中文字符转换为全拼
	 * @param c
	 * @return
	 */
	public static String translateChar(char c) {
		
		if (instance == null) instance = new PinyinUtil();
		
		String str = String.valueOf(c);
		PinyinEntry pe = null;
		String pinyin = null;
		pe = instance.pinyinTable.get(str);
		if (pe == null) {
			pinyin = str;
		} else {
			pinyin = pe.getPinyin();
		}
		return pinyin;
	}
	
	/**
	 * 将中文字符转换为简拼
	 * @param c
	 * @return
	 */
	public static String translateCharFirst(char c) {
		
		if (instance == null) instance = new PinyinUtil();
		
		String str = String.valueOf(c);
		PinyinEntry pe = null;
		String pinyin = null;
		pe = instance.pinyinTable.get(str);
		if (pe == null) {
			pinyin = str;
		} else {
			pinyin = pe.getFirstLetter();
		}
		return pinyin;
	}
	
	/**
	 * 将中文字符串转换为全拼
	 * @param s
	 * @return
	 */
	public static String translateString(String s) {
		
		if (instance == null) instance = new PinyinUtil();
		
		if (s == null || s.equals("")) return "";
		StringBuffer sb = new StringBuffer();
		char[] c_arr = s.toCharArray();
		for (int i = 0; i < c_arr.length; i++) {
			sb.append(translateChar(c_arr[i]));
		}
		return sb.toString();
	}
	
	/**
	 * 将中文字符串转换为简拼
	 * @param s
	 * @return
	 */
	public static String translateStringFirst(String s) {
		
		if (instance == null) instance = new PinyinUtil();
		
		if (s == null || s.equals("")) return "";
		StringBuffer sb = new StringBuffer();
		char[] c_arr = s.toCharArray();
		for (int i = 0; i < c_arr.length; i++) {
			sb.append(translateCharFirst(c_arr[i]));
		}
		return sb.toString();
	}
	
	/**
	 * A character counts as translated when its output differs from it ignoring case, and pre goes
	 * before the first of each run of such characters: with pre "f", the text "ab", two dictionary
	 * characters whose readings start with z and w, then "c" gives "abfZWc". Null or empty input
	 * gives "".
	 */
	public static String translateStringFirst2(String pre,String s) {
		
		if (instance == null) instance = new PinyinUtil();
		
		if (s == null || s.equals("")) return "";
		StringBuffer sb = new StringBuffer();
		char[] c_arr = s.toCharArray();
		boolean prefix=false;
		for (int i = 0; i < c_arr.length; i++) {
			String t=c_arr[i]+"";
			String py=translateCharFirst2(c_arr[i]);
			if(!t.equalsIgnoreCase(py)){
				if(prefix==false){
					sb.append(pre);
					prefix=true;
				}
			}
			else{
				prefix=false;
			}
			sb.append(py);
		}
		return sb.toString();
	}
	
	public static String translateCharFirst2(char c) {
		
		if (instance == null) instance = new PinyinUtil();
		
		String str = String.valueOf(c);
		PinyinEntry pe = null;
		String pinyin = null;
		pe = instance.pinyinTable.get(str);
		if (pe == null) {
			pinyin = str;
		} else {
			pinyin = pe.getFirstLetter();
			pinyin = pinyin.toUpperCase();
		}
		return pinyin;
	}
	
	private class PinyinEntry {
		
		private String pinyin = null;
		private String firstLetter = null;
		private Collection<String> polyphones = new HashSet<String>();
		
		public PinyinEntry(String Chinese) {
			super();
		}
		
		public String getPinyin() {
			return pinyin;
		}
		
		/**
		 * 将用Tab分割后的数组中的元素装载列表
		 * @param sa
		 */
		public void load(String[] sa) {
			// Readings are taken from index 1 on, so the character itself is not among them; empty
			// fields between doubled tabs are skipped.
			int size = 0;
			if (sa != null && sa.length > 1) {
				pinyin = sa[1];
				firstLetter = String.valueOf(sa[1].charAt(0));
			}
			size = sa.length;
			for (int i = 1; i < size; i++) {
				if (sa[i].equals("")) continue; 
				polyphones.add(sa[i]);
			}
		}
		
		public String getFirstLetter() {
			return firstLetter;
		}
	}
	
	public static void main(String args[]) {
		// Runs the same keyword replacements as the master branch of transformer, without the R_
		// step and with prefix f, and prints the result.
		String str = "明细表.数据集(明细表.报表关联ID,'报表关联ID=综合表.fID','字段:代码,排序:升序,类型:数值')";
		str = str.replaceAll("数据集\\(", "select(");
		str = str.replaceAll("字段:", "field:");
		str = str.replaceAll("排序:升序", "order:ascending");
		str = str.replaceAll("排序:降序", "order:descending");
		str = str.replaceAll("类型:数值", "type:number");
		str = str.replaceAll("类型:文本", "type:text");
		System.out.println(PinyinUtil.translateStringFirst2("f", str));
		
	}
	
}
