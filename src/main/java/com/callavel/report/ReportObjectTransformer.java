/*
 * Post-processes a rendered dom4j Document so that chart, barcode and slant-line elements inside
 * table cells get a width and height when they have none. For each table it collects column widths
 * in order, then for each cell holding such an element it sums the widths of the columns it spans
 * and the heights of the rows it spans, writing the sums back as attributes. Three variants handle
 * XHTML, Excel spreadsheet XML and XSL-FO output, and transform picks among them by the type of
 * the context's convertor.
 */
package com.callavel.report;

import com.callavel.report.convertor.ExcelConvertor;
import com.callavel.report.convertor.XHTMLConvertor;
import com.callavel.report.convertor.XSL_FOConvertor;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ReportObjectTransformer {

	public static void transform(Document target, TransformContext context) {
		// Independent ifs rather than else-if: a convertor that is an instance of more than one of
		// these classes runs each matching pass, and one matching none leaves the document
		// unchanged.
		if(context.getConvertor() instanceof XHTMLConvertor){
			long stime = System.currentTimeMillis();
			transformByXHTML(target, context);
			System.out.println("ReportObjectTransformer: "+(System.currentTimeMillis() - stime) + " ms");
		}
		if(context.getConvertor() instanceof ExcelConvertor){
			transformByExcel(target, context);
		}
		if(context.getConvertor() instanceof XSL_FOConvertor){
			transformByXSLFO(target, context);
		}
		// Prints the whole resulting document to standard output on every call.
		System.out.println("2----" + target.asXML());
	}
	
	public static void transformByExcel(Document target, TransformContext context){
		String path = "//child::*[local-name()='Worksheet']/child::*[local-name()='Table']";
		// Element names are matched with local-name(), so any namespace prefix on the spreadsheet
		// elements is accepted.
		List<Element> tables = target.selectNodes(path);
		for(Element table : tables){
			String table_expr = ".//child::*[local-name()='Column']";
			List<Element> columns = table.selectNodes(table_expr);
			ArrayList<String> cols_w = new ArrayList<String>();
			for(Element column : columns){
				String width = column.attributeValue("ss:Width");
				// A column without ss:Width counts as 0 wide.
				if(width == null || width.equals("")){
					width = "0";
				}
				cols_w.add(width);
			}
			table_expr = ".//child::*[local-name()='Row']";
			List<Element> rows = table.selectNodes(table_expr);
			for(int i = 0; i < rows.size(); i++){
				Element row = rows.get(i);
				String height = row.attributeValue("ss:Height");
				if(height == null || height.equals("")){
					height = "0";
				}
				table_expr = "./child::*[local-name()='Cell']";
				List<Element> cells = row.selectNodes(table_expr);
				for(int j = 0; j < cells.size(); j++){
					Element cell = cells.get(j);
					// name() compares the qualified name, so these elements are found only when
					// written with the literal prefix rdl; only the first one in document order
					// inside the cell is handled.
					table_expr = ".//child::*[name()='rdl:report-chart' or name() ='rdl:report-barcode' or name() ='rdl:report-slant-line' ]";
					Element report_elems  = (Element)cell.selectSingleNode(table_expr);
					if(report_elems != null){
						String c_w = report_elems.attributeValue("width");
						if(c_w == null || c_w.equals("") || c_w.equals("0")){
							String  cols_span= cell.attributeValue("ss:MergeAcross");
							// Example: ss:MergeAcross="3" gives span_count 3, adding the widths at
							// j, j+1 and j+2; without the attribute only column j counts.
							int span_count =  cols_span == null ? 1 : Integer.parseInt(cell.attributeValue("ss:MergeAcross"));
							// Columns are indexed by the cell's position j in its row, so cell j
							// is taken to sit under column j. Each width is floored before
							// summing: "40.5" and "30.9" give 40 + 30 = 70.
							int total_w = (int) Math.floor(Double.parseDouble(cols_w.get(j)));
							for (int k = 1; k < span_count; k++) {
								total_w += (int) Math.floor(Double.parseDouble(cols_w.get(j + k)));
							}
							report_elems.addAttribute("width", "" + total_w);
						}
						String c_h = report_elems.attributeValue("height");
						if(c_h == null || c_h.equals("") || c_h.equals("0")){
							String  rows_span= cell.attributeValue("ss:MergeDown");
							int span_count =  rows_span == null ? 1 : Integer.parseInt(cell.attributeValue("ss:MergeDown"));
							int total_h =  (int) Math.floor(Double.parseDouble(height));
							for (int k = 1; k < span_count; k++) {
								String spanHeight = rows.get(i + k).attributeValue("ss:Height");
								// A spanned row without ss:Height adds nothing to the total.
								if(spanHeight != null){
									total_h += (int) Math.floor(Double.parseDouble(spanHeight));
								}
							}
							report_elems.addAttribute("height", "" + total_h);
						}
					}
				}
			}
		}
	}

	public static void transformByXSLFO(Document target, TransformContext context) {
		// Only tables that are direct children of a flow element are processed, and rows come only
		// from table-body, so header and footer rows are not counted.
		String path = "//child::*[local-name()='flow']/child::*[local-name()='table']";
		List<Element> tables = target.selectNodes(path);
		for(Element table : tables){
			String table_expr = ".//child::*[local-name()='table-column']";
			List<Element> columns = table.selectNodes(table_expr);
			ArrayList<String> cols_w = new ArrayList<String>();
			for(Element column : columns){
				// column-width must be a plain number for Double.parseDouble; a value with units
				// such as "20mm" throws NumberFormatException once a cell needs it.
				String width = column.attributeValue("column-width");
				if(width == null || width.equals("")){
					width = "0";
				}
				cols_w.add(width);
			}
			table_expr = ".//child::*[local-name()='table-body']/child::*[local-name()='table-row']";
			List<Element> rows = table.selectNodes(table_expr);
			for(int i = 0; i < rows.size(); i++){
				Element row = rows.get(i);
				// The two-argument form supplies "0" only when the attribute is absent; an empty
				// value stays empty.
				String height = row.attributeValue("height", "0");
				table_expr = "./child::*[local-name()='table-cell']";
				List<Element> cells = row.selectNodes(table_expr);
				for(int j = 0; j < cells.size(); j++){
					Element cell = cells.get(j);
					table_expr = ".//child::*[name()='rdl:report-chart'  or name() ='rdl:report-barcode' or name() ='rdl:report-slant-line' ]";
					Element report_elems  = (Element)cell.selectSingleNode(table_expr);
					if(report_elems != null){
						String c_w = report_elems.attributeValue("width");
						if(c_w == null || c_w.equals("") || c_w.equals("0")){
							String  cols_span= cell.attributeValue("number-columns-spanned");
							int span_count =  cols_span == null ? 1 : Integer.parseInt(cell.attributeValue("number-columns-spanned"));
							int total_w = (int) Math.floor(Double.parseDouble(cols_w.get(j)));
							for (int k = 1; k < span_count; k++) {
								total_w += (int) Math.floor(Double.parseDouble(cols_w.get(j + k)));
							}
							report_elems.addAttribute("width", "" + total_w);
						}
						String c_h = report_elems.attributeValue("height");
						if(c_h == null || c_h.equals("") || c_h.equals("0")){
							String  rows_span= cell.attributeValue("number-rows-spanned");
							int span_count =  rows_span == null ? 1 : Integer.parseInt(cell.attributeValue("number-rows-spanned"));
							int total_h =  (int) Math.floor(Double.parseDouble(height));
							for (int k = 1; k < span_count; k++) {
								String spanHeight = rows.get(i + k).attributeValue("height");
								if(spanHeight != null){
									total_h += (int) Math.floor(Double.parseDouble(spanHeight));
								}
							}
							report_elems.addAttribute("height", "" + total_h);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only table elements that are direct children of the root element are processed.
	 */
	public static void transformByXHTML(Document source, TransformContext context) {
		
		// select body/table
		List<Element> tables = source.getRootElement().elements("table");
		for (Element table : tables) {
			
			String defaultCellwidth = "";
			String defaultCellHeight = "";
			
			String tableAutoWidth = table.attributeValue("autoWidth");
			String tableAutoHeight = table.attributeValue("autoHeight");
			
			
			// Both autoWidth and autoHeight must be present: a missing one yields null and this
			// call throws NullPointerException.
			if(tableAutoWidth.equalsIgnoreCase("true")){
				// Without the auto flags the defaults stay empty, and a cell that needs a missing
				// width or height then fails in Double.parseDouble.
				defaultCellwidth = "54" ;
			}
			
			if(tableAutoHeight.equalsIgnoreCase("true")){
				defaultCellHeight = "14";
			}
			
			// 1.select table/cols/cols[] 设置table里的所有表所对应的width数组
			List<Element> cols = table.elements("col");
			
			ArrayList<String> cols_w = new ArrayList<String>();
			for (Element col : cols) {
				String width = col.attributeValue("width");
				if (width == null || width.equals("")) {
					width = defaultCellwidth;
				} 
				cols_w.add(width);
			}
			
			// 2.select table/tbody/tr
			String table_expr = ".//child::*[local-name()='tbody']/child::*[local-name()='tr']";
			// Rows from every tbody under the table form one list in document order, so a rowspan
			// can reach into rows of the following tbody.
			List<Element> rows = table.selectNodes(table_expr);
			for (int i = 0; i < rows.size(); i++) {
				Element row = rows.get(i);
				String height = row.attributeValue("height");
				if (height == null || height.equals("")) {
					height = defaultCellHeight;
				}
				
				//3.select table/tbody/tr/td
				table_expr = "./child::*[local-name()='td']";
				List<Element> cells = row.selectNodes(table_expr);
		
				for (int j = 0; j < cells.size(); j++) {
					Element cell = cells.get(j);
					
					//4. select <td> 中的自定义节点 
					table_expr = ".//child::*[name()='rdl:report-chart'  or name() ='rdl:report-barcode' or name() ='rdl:report-slant-line']";
					Element report_elems = (Element) cell
							.selectSingleNode(table_expr);
					if (report_elems != null) {
						// report-chart/report-barcode 
						//就是跨行跨列的单元格， 所以要计算width/height
						
						String c_w = report_elems.attributeValue("width");
						if (c_w == null || c_w.equals("") || c_w.equals("0")) {
							String cols_span = cell.attributeValue("colspan");
							int span_count = cols_span == null ? 1 : Integer
									.parseInt(cell.attributeValue("colspan"));
							
							double value1 = Double.parseDouble(cols_w
									.get(j));
							int total_w = (int) Math.floor(value1);
							for (int k = 1; k < span_count; k++) {
								
								
								value1 = Double.parseDouble(cols_w.get(j + k));
								total_w += (int) Math.floor(value1);
							}
							report_elems.addAttribute("width", ""+ total_w);
						}
						
						String c_h = report_elems.attributeValue("height");
						if (c_h == null || c_h.equals("") || c_h.equals("0")) {
							String rows_span = cell.attributeValue("rowspan");
							
							
							// Example: rowspan="2" on a row of height "20" whose next row has no
							// height, with autoHeight true, gives 20 + 14 = 34.
							int span_count = rows_span == null ? 1 : Integer.parseInt(cell.attributeValue("rowspan"));
							double value1 = Double.parseDouble(height);
							int total_h = (int) Math.floor(value1);
							for (int k = 1; k < span_count; k++) {
								
								String spanHeight = rows.get(i+ k).attributeValue("height");
								
								
								// Unlike the Excel and XSL-FO passes, a spanned row without height
								// falls back to the default height instead of adding nothing.
								if (spanHeight == null || spanHeight.equals("")) {
									spanHeight = defaultCellHeight;
								}
								value1 = Double.parseDouble(spanHeight);
								total_h += (int) Math.floor(value1);
								
							}
							report_elems.addAttribute("height", ""+ total_h);
						}
						
					}
				}
			}
		}
	}
}
