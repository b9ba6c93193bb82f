/*
 * Reads the Print and PageSetup children of a WorksheetOptions element once. A missing child, or a
 * missing WorksheetOptions element, leaves the matching getter null, because the Workbook helpers
 * return null for a null parent.
 */
package com.callavel.xls;

import org.dom4j.Element;

/**
 * 工作表选项(x:WorksheetOptions元素)
 */
public class WorksheetOptions {
	private Print print;

	private PageSetup pageSetup;

	WorksheetOptions(Element options) {
		Element printElement = Workbook.child(options, "Print");
		if (printElement != null) {
			print = new Print(printElement);
		}
		Element pageSetupElement = Workbook.child(options, "PageSetup");
		if (pageSetupElement != null) {
			pageSetup = new PageSetup(pageSetupElement);
		}
	}

	/**
	 * 没有打印设置时为null
	 */
	public Print getPrint() {
		return print;
	}

	/**
	 * 没有页面设置时为null
	 */
	public PageSetup getPageSetup() {
		return pageSetup;
	}

	/**
	 * 打印设置(x:Print元素)
	 */
	public static class Print {
		// x:PaperSizeIndex对应的纸张名，下标为纸张号
		private static final String[] PAGE_SIZES = new String[36];
		static {
			PAGE_SIZES[8] = "A3";
			PAGE_SIZES[9] = "A4";
			PAGE_SIZES[11] = "A5";
			PAGE_SIZES[12] = "B4";
			PAGE_SIZES[13] = "B5";
			PAGE_SIZES[27] = "DL";
			PAGE_SIZES[28] = "C5";
			PAGE_SIZES[29] = "C3";
			PAGE_SIZES[30] = "C4";
			PAGE_SIZES[31] = "C6";
			PAGE_SIZES[33] = "B4L";
			PAGE_SIZES[34] = "B5L";
			PAGE_SIZES[35] = "B6L";
		}

		/**
		 * Null when PaperSizeIndex is absent.
		 */
		private String pageSize;

		Print(Element print) {
			Element index = Workbook.child(print, "PaperSizeIndex");
			if (index != null) {
				// Non-integer text throws NumberFormatException; indexes outside the table and
				// unfilled slots both give null, so 9 gives "A4" and 10 gives null.
				int size = Integer.parseInt(index.getTextTrim());
				pageSize = size >= 0 && size < PAGE_SIZES.length ? PAGE_SIZES[size] : null;
			}
		}

		/**
		 * DefaultConfigure中的纸张名，未知的纸张为null
		 */
		public String getPageSize() {
			return pageSize;
		}
	}

	/**
	 * 页面设置(x:PageSetup元素)
	 */
	public static class PageSetup {
		private String layout;

		private String header;

		private String footer;

		PageSetup(Element pageSetup) {
			// Each missing child gives a null value rather than an exception, because attribute
			// accepts null.
			layout = Workbook.attribute(Workbook.child(pageSetup, "Layout"), "Orientation");
			// Header and footer come from the Data attribute as raw text; the codes in them are
			// not parsed here.
			header = Workbook.attribute(Workbook.child(pageSetup, "Header"), "Data");
			footer = Workbook.attribute(Workbook.child(pageSetup, "Footer"), "Data");
		}

		/**
		 * 方向，如Landscape
		 */
		public String getLayout() {
			return layout;
		}

		/**
		 * 页眉，原样的&L &C &R &P &N代码
		 */
		public String getHeader() {
			return header;
		}

		public String getFooter() {
			return footer;
		}
	}
}
