/*
 * Builds the rdl layout element for a report from the workbook's first sheet. Page size comes from
 * that sheet's print options, and margins come from the default layout in DefaultConfigure. Page
 * width and height are looked up by page size name. They are swapped when the sheet's page setup
 * is landscape.
 */
package com.callavel.report.xls;

import com.callavel.report.DefaultConfigure;
import com.callavel.report.Layout;
import com.callavel.xls.Workbook;
import com.callavel.xls.WorksheetOptions;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

//Layout处理
public class XLSTransLayout {

	public void transform(Workbook wb,Element root){
		
		WorksheetOptions.Print print = wb.getSheet(0).getWorksheetOptions().getPrint();
		// Used when the sheet has no print options or they give no page size.
		String pageSize = "A4";
		if (null != print && print.getPageSize() != null) {
			pageSize = print.getPageSize();
		}

		// 增加master-name属性
		root.addAttribute("master-name", pageSize);
		// The page size is written to both the root and the new layout element so they name the
		// same master.
		Element layoutEle = root.addElement(new QName("layout", new Namespace("rdl", "http://www.callavel.com/RDL")));
		layoutEle.addAttribute("master-name", pageSize);

		// 默认布局
		DefaultConfigure config = DefaultConfigure.getInstance();
		Layout layout = config.getDefaultLayout();
		

		// 方向
		String orientation = "";
		
		// Always written as an empty value; landscape is recorded separately below.
		layoutEle.addAttribute("orientation", orientation);

		// 页边距
		layoutEle.addAttribute("margin-top", layout.getAttributeValue("margin-top"));
		layoutEle.addAttribute("margin-bottom", layout.getAttributeValue("margin-bottom"));
		layoutEle.addAttribute("margin-left", layout.getAttributeValue("margin-left"));
		layoutEle.addAttribute("margin-right", layout.getAttributeValue("margin-right"));

		// 逻辑页面宽高(水平，垂直)
		String tmpPageWidth, tmpPageHeight;
		tmpPageWidth = config.getPageSizeWidth(pageSize);
		tmpPageHeight = config.getPageSizeHeight(pageSize);

		// The comparison ignores case, so "landscape" also matches. dom4j attribute names are
		// case-sensitive, so "Orientation" is added alongside the empty "orientation" rather than
		// replacing it.
		if (wb.getSheet(0).getWorksheetOptions().getPageSetup() != null && "Landscape".equalsIgnoreCase(wb.getSheet(0).getWorksheetOptions().getPageSetup().getLayout())) { // 横版
			// 把宽和高替换一下
			layoutEle.addAttribute("Orientation", "Landscape");
			// Swapping turns, for example, a portrait width and height of 210 and 297 into 297 and
			// 210.
			String tmp = tmpPageWidth;
			tmpPageWidth = tmpPageHeight;
			tmpPageHeight = tmp;
		}

		layoutEle.addAttribute("page-width", tmpPageWidth);
		layoutEle.addAttribute("page-height", tmpPageHeight);
	}
	
}
