/*
 * Builds one cell of a report table from parsed XML and later renders it into an output element
 * tree. During parsing, addElement turns child tags from the report namespace or the XSL-FO
 * namespace into child elements, and keeps the chart and pivot children in fields. During
 * transform, the cell finds its style, asks the context's convertor to build nested wrapper
 * elements, and fills the innermost one. That content is an XHTML fragment, an HTML value, an
 * input editor, a link or plain text, and each child is then transformed into the same element.
 * The text comes from a CompiledCell stored in the context under this cell's id, so that entry
 * must exist before transform runs.
 */
package com.callavel.report;

import com.callavel.common.Utils;
import com.callavel.report.convertor.XHTML;
import com.callavel.report.convertor.XHTMLConvertor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.QName;
import org.xml.sax.Attributes;

public class TableCell extends RDLElement {

	/**
	 * Set by transform from the style whose id matches styleID; it is never reset, so a later
	 * transform that finds no match keeps the earlier style.
	 */
	private Style style;
	
	/**
	 * Set by addElement when a report-chart child is parsed.
	 */
	protected ChartDOM4jElement chart;
	
	/**
	 * Set by addElement when a report-pivot child is parsed; its row-count attribute drives
	 * getLevel.
	 */
	protected PivotDOM4jElement pivot;
	
	/**
	 * Walks each ContentSet among the context's top-level contents and returns the last Styles
	 * child found, or null when there is none.
	 */
	private Styles findStyles(TransformContext cxt){
		Styles styles =null;
		for (ReportElement e : cxt.getContents()){
			if (e instanceof ContentSet){
				for (ReportElement e2 : e.getContents()){
					if (e2 instanceof Styles){
						styles = (Styles)e2;
					}
				}
			}
		}
		return styles;
	}
	
	TableCell() {
		super("table-cell");
	}
	
	/**
	 * A cell holding a pivot spans as many rows as the pivot's row-count attribute says, so "3"
	 * gives 3; any other cell spans 1. TableRow.compile takes the largest of these values as the
	 * row's height.
	 */
	@Override
	int getLevel(){
		if (pivot != null)
			return Integer.valueOf(pivot.getAttributeValue("row-count"));
		else
			return 1;
	}

	/**
	 * The report namespace is compared ignoring case, while the XSL-FO namespace must match
	 * exactly. Any other tag, or an unknown local name, throws ReportConstructException.
	 */
	@Override
	public ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)) {
			if ("report-data".equals(localName)) {
				ReportData reportData = new ReportData(this);
				reportData.loadAttributes(atts);
				contents.addReportElement(reportData);
				return reportData;
			}else if ("report-chart".equals(localName)) {
				chart = new ChartDOM4jElement(this, namespaceURI, localName, qName);
				chart.loadAttributes(atts);
				contents.addReportElement(chart);
				return chart;
			}else if ("report-pivot".equals(localName)) {
				pivot = new PivotDOM4jElement(this, namespaceURI, localName, qName);
				pivot.loadAttributes(atts);
				contents.addReportElement(pivot);
				return pivot;
			}else if ("veriable".equals(localName)) {
				Variable variable = new Variable();
				variable.setParent(this);
				variable.loadAttributes(atts);
				contents.addReportElement(variable);
				return variable;
			}
		}
		else if ("http://www.w3.org/1999/XSL/Format".equals(namespaceURI)) {
			FOElement foElement = new FOElement(localName);
			foElement.setParent(this);
			foElement.loadAttributes(atts);
			contents.addReportElement(foElement);
			return foElement;
		}
		
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return TABLE_CELL;
	}
	
	/**
	 * Returns the first child whose local name is report-data, or null when the cell has none.
	 */
	public ReportData getData(){
		for (int i=0;i<contents.size();i++ ){
			ReportElement e = contents.getReportElement(i);
			if ("report-data".equals(e.localName))
				return (ReportData)e;
		}
		return null;
	}

	@Override
	public Element transform(Element parent, TransformContext cxt,
			Element data) throws ReportTransformException {
		Styles styles = findStyles(cxt);
		String styleID = getAttributeValue("styleID");
		// The first style whose id equals styleID wins; with no styleID the field keeps its
		// previous value.
		if (styleID!=null){
			for (ReportElement e : styles.getContents()){
				String id = e.getAttributeValue("id") ;
				if (styleID.equals(id)){
					style = (Style)e;
					break;
				}
			}
		}
		// The convertor nests a block inside the cell and a font wrapper inside the block. The
		// outer cell element is what this method returns, while everything below writes into the
		// innermost element.
		Element td = cxt.getConvertor().addTableCell(parent, this, styles);
		Element block = cxt.getConvertor().addBlock(td);
		Element inline = cxt.getConvertor().setFont(block, style);
		CompiledCell compiledCell = (CompiledCell)cxt.getAttribute(id);
		String background = getAttributeValue("background");
		// When the background ends in "true", the image path is taken from the cell text. A path
		// starting with "/" replaces the last four characters, so "img:true" with text "/a.png"
		// becomes "img:/a.png"; any other text replaces the attribute entirely. The value is
		// cleared so the path is not also printed as text.
		if (background != null) {
			if (background.endsWith("true")){
				String imgPath = compiledCell.getText(style);
				if (imgPath.startsWith("/"))
					addAttribute("background", background.substring(0, background.length()-4) + imgPath);
				else
					addAttribute("background", imgPath);
				compiledCell.setValue("");
			}
			inline = cxt.getConvertor().setBackground(inline, this);
			// The original attribute is restored after the convertor has read the temporary one,
			// so a later transform still sees the "true" marker.
			addAttribute("background", background);
		}
		Element text = cxt.getConvertor().setDataType(inline, this);
		
		// Only XHTMLConvertor output counts as mobile here; this enables editors, links and cloned
		// XHTML children below.
		boolean isMobile = false;
		
		if(cxt.getConvertor() instanceof XHTMLConvertor){
			isMobile = true;
		}

		String bgColor = compiledCell.getBgColor();
		if(bgColor != null){
			cxt.getConvertor().setBackgroundColor(text, bgColor);
		}
		String color = compiledCell.getColor();
		if(color != null){
			cxt.getConvertor().setFontColor(text, color);
		}
		// Slant-line and barcode each wrap the content in a new RDL element and send later content
		// into it, so a barcode nests inside the slant line when both are set.
		String slantLine = getAttributeValue("slant-line");
		if (slantLine != null && slantLine.equalsIgnoreCase("true")){
			text = text.addElement(new QName("report-slant-line",ReportConstants.NS_RDL));
		}
		String barCode = getAttributeValue("barcode");
		if (barCode != null && barCode.equalsIgnoreCase("true")){
			text = text.addElement(new QName("report-barcode",ReportConstants.NS_RDL));
			String type = getAttributeValue("barcode-type");
			if (type != null){
				text.addAttribute("barcode-type",type);
			}
			String config = getAttributeValue("barcode-config");
			if (config != null){
				text.addAttribute("barcode-config",config);
			}
		}
		String value = compiledCell.getText(style);
		// For type "xhtml" the report-data children are used, not the compiled value. XHTML output
		// receives deep clones, which leave the report-data tree unchanged, while other output
		// keeps only their text. The report-data element's own text is appended in both cases.
		if ("xhtml".equals(getAttributeValue("type"))){
			ReportData reportData = getData();
			List<Element> contents4XHTML= reportData.asDom4jElement().elements();
			if(reportData.asDom4jElement().elements().size() != 0){
				if(isMobile){
					for(Element child : contents4XHTML){
						Element clone = (Element) child.clone();
						text.add(clone);
					}
				} else {
					for(Element child : contents4XHTML){
						text.addText(child.getText()) ;
					}
				}
			}
			text.addText(reportData.asDom4jElement().getText()) ;
		}
		else if ("xhtml".equals(getAttributeValue("cell-type"))){
			cxt.getConvertor().addHTML(text, value, compiledCell.getEntity().getAttributeValue("basePath"));
		}else{
			String str = getAttributeValue("default-value", "");
			if (value != null && value.length() != 0 ){
				// In XHTML output a non-empty edit-style takes precedence over a_href, and a_href
				// is passed to addLink as its URL pattern.
				if(isMobile){
					String edit_style = getAttributeValue("edit-style");
					if(edit_style != null && !edit_style.equalsIgnoreCase("")){
						addEditor(compiledCell,text, value,edit_style);
					} else {
						String a_href = getAttributeValue("a_href");
						if (a_href != null && !a_href.equals("")) {
							addLink(compiledCell,text, value, a_href);
						} else {
							text.addText(value);
						}
					}
				} else {
					text.addText(value);
				}
			} else {
				// With an empty value, an editor is still added for XHTML output. The
				// default-value text is written only when no child element such as an editor input
				// was added.
				if(isMobile){
					String edit_style = getAttributeValue("edit-style");
					if(edit_style != null && !edit_style.equalsIgnoreCase("")){
						addEditor(compiledCell,text, value,edit_style);
					}
				}
				if(text.elements().size()==0){
					text.addText(str);
				}
			}
		}
		// Children, including report-data, chart and pivot, are transformed into the content
		// element after the value has been written.
		int length = contents.size();
		for (int i = 0; i < length; i++) {
			contents.getReportElement(i).transform(text, cxt, data);
		}
		return td;
	}
	
	/**
	 * Adds an input element for in-place editing. Its name joins the dataset, the edit row number
	 * and the second comma-separated part of position, so dataset "ds", row 2 and position "3,B"
	 * give "input-ds-2-B". The "line" and "checkbox" styles add nothing beyond these shared
	 * attributes.
	 */
	private void addEditor(CompiledCell cell,Element text, String value,String edit_style) {
		text.addAttribute("style", "margin:0 0 0 0;padding:0 0 0 0;width:100%");
		Element input = text.addElement(new QName("input", XHTML.NS_XHTML));
		String dataSet = getAttributeValue("dataset","");
		String position = getAttributeValue("position","");
		if(!position.equals("")){
			String col = position.split(",")[1];
			String name = "input-" + dataSet+"-"+cell.getEditRowNum() + "-" + col;
			input.addAttribute("id", name);
			input.addAttribute("name", name);
		}
		input.addAttribute("dataset", dataSet);
		input.addAttribute("columnName", getAttributeValue("columnName","") );
		String rowId;
		if(cell.getMainFieldValue() == null){
			rowId = "";
		} else {
			rowId = cell.getMainFieldValue().trim();
		}
		input.addAttribute("rowId", rowId );
		String style1 = "width:100%;";
		if(edit_style.startsWith("edit")){
			input.addAttribute("onChange", "cellChange(this);");
			// The options are the text between the first "(" and the final character, so
			// "edit(style:simple)" gives "style:simple". The word "simple" expands to fixed
			// underline CSS, and any other text after the colon is used as CSS directly.
			String editStyle_value = edit_style.substring(edit_style.indexOf("(")+1, edit_style.length()-1);
			if(editStyle_value.startsWith("style")){
				style1 = editStyle_value.split(":")[1];
				style1 = style1.equals("simple")?"width:100%;border:0;border-bottom:1px solid #000;text-align:center;":style1;
			}
			input.addAttribute("style", style1);
			input.addAttribute("value",value);
		}else if(edit_style.equalsIgnoreCase("line")){
		}else if(edit_style.equalsIgnoreCase("checkbox")){
		}else if(edit_style.startsWith("date")){
			// Options are comma-separated key:value pairs such as
			// "format:yyyy-MM-dd,show-time:false". Only the text between the first and second
			// colon is taken. When an option is absent, the format defaults to "yyyy-mm-dd" and
			// show-time to "true", and both are spliced into the calendar call.
			String editStyle_value = edit_style.substring(edit_style.indexOf("(")+1, edit_style.length()-1);
			String[] values = editStyle_value.split(",");
			String format = "yyyy-mm-dd";
			String showTime = "true";
			for(int i=0;i<values.length;i++){
				String a_v = values[i];
				if(a_v.startsWith("format")){
					format = a_v.split(":")[1];
				} else if(a_v.startsWith("show-time")){
					showTime = a_v.split(":")[1];
				} else if(a_v.startsWith("style")){
					style1 = a_v.split(":")[1];
					style1 = style1.equals("simple")?"width:100%;border:0;border-bottom:1px solid #000;text-align:center;":style1;
				}
			}
			input.addAttribute("onChange", "cellChange(this);");
			input.addAttribute("onClick", "popUpCalendar(this,this,'','','',true,"+showTime+",'"+format+"');");
			input.addAttribute("style", style1);
			if(value==null || value.equals("")){
			} else {
				// A non-empty value is parsed and re-formatted with the same pattern. A value that
				// fails to parse is kept unchanged after its stack trace is printed.
				SimpleDateFormat sdf_format = new SimpleDateFormat(format);
				boolean valueError = false;
				Date valueDate = new Date();
				try {
					valueDate = sdf_format.parse(value);
				} catch (ParseException e) {
					valueError = true;
					e.printStackTrace();
				}
				if(!valueError){
					value = sdf_format.format(valueDate);
				}
			}
			input.addAttribute("value",value);
		}
	}
	
	/**
	 * Builds an anchor whose text is the cell value; edit_style here carries the a_href URL
	 * pattern.
	 */
	private void addLink(CompiledCell cell,Element text, String value,String edit_style) throws ReportTransformException{
		StringBuffer url = new StringBuffer();
		String mode = getAttributeValue("a_model");
		String title = getAttributeValue("a_title");
		String onClick = getAttributeValue("a_onClick");
		
		// 解析title中的表达式，替换表达式中包括的参数
		String value_title = new String(title.getBytes());
		// Each "{$ref}" in the title is replaced by the value of the referenced cell. For example,
		// "Order {$A1}" with A1 = "42" gives "Order 42".
		String[] token_title = title.split("\\{");
		if (token_title.length > 0) {
			for (int i = 1; i < token_title.length; i++) {
				String param = token_title[i].substring(0, token_title[i].indexOf("}"));
				if (param.startsWith("$")) {// 如果是$开头的参数，那么就是单元格的引用
					String paramName = param.substring(1);// 去掉$符号,获取参数名
					String paramValue = cell.getCellValueByRef(paramName);
					value_title = value_title.replace("{$" + paramName + "}", paramValue);
				} 
			}
		}
		title = value_title;
		
		// Only a pattern containing "?" produces a URL, and otherwise url stays empty. Each value,
		// with a leading "$" dropped, is looked up as a cell reference and UTF-8 URL-encoded with
		// "%" turned into "~", except for the process and activity fields. For example,
		// "p.jsp?id=$A1" with A1 = "x/y" gives "p.jsp?id=x~2Fy&".
		if(edit_style.indexOf("?")!=-1){
			url.append(edit_style.substring(0,edit_style.indexOf("?")+1));
			String args = edit_style.substring(edit_style.indexOf("?")+1);
			String[] split = args.split("&");
			for(int i =0 ;i<split.length;i++){
				String each = split[i];
				String[] split2 = each.split("=");
				String field = split2[0];
				String str = split2[1];
				String paramValue = str;
				if(str.startsWith("$")){
					str = str.substring(1);
				}
				try {
					if(!field.equalsIgnoreCase("process") && !field.equalsIgnoreCase("activity")){
						paramValue = URLEncoder.encode(cell.getCellValueByRef(str),"UTF-8").replaceAll("%", "~");
					} else {
						paramValue = cell.getCellValueByRef(str);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url.append(field).append("=").append(paramValue).append("&");
			}
		}

		// Each "$name" running up to the next quote is replaced by the JS-escaped value of that
		// referenced cell, so "go('$A1')" with A1 = "x" gives "go('x')". The lookahead stops "$A1"
		// from matching inside "$A10".
		if(!"".equals(onClick)){
			String[] split1 = onClick.split("\\$");
			for(int i =1 ;i<split1.length;i++){
				String each = split1[i];
				String[] split2 = each.split("'"); 
				String field = split2[0];
				if(field.startsWith("$")){
					field = field.substring(1);
				}
				String field_value = cell.getCellValueByRef(field);
				onClick = onClick.replaceAll("\\$" + Pattern.quote(split2[0]) + "(?!\\w)", Matcher.quoteReplacement(escapeJs(field_value)));
			}
		}
		
		String url_value = url.toString();
		
		// Drops the "&" left after the last query pair.
		if(url_value.endsWith("&")){
			url_value = url_value.substring(0,url_value.length()-1);
		}
		
		Element a = text.addElement(new QName("a", XHTML.NS_XHTML));
		
		// Without link parameters, the window, dialog and replace modes use built-in scripts, and
		// the window mode uses a_onClick when one is given. With link parameters, the lower-cased
		// mode selects an entry whose "attr" and "js" give the handler attribute and its script,
		// with %url% and %title% substituted. A missing or empty entry leaves the anchor with no
		// handler.
		Map linkParams = Utils.getLinkParams();
		if (linkParams == null) {
			if(mode.equalsIgnoreCase("window")){
				if("".equals(onClick)){
					onClick = "javaScript:callavel.Portal.openWindow('" + escapeJs(title) + "','" + escapeJs(url_value) + "');";
				}
				a.addAttribute("onClick",onClick);
				a.addAttribute("href", "javaScript:void(0);");
			}else if(mode.equalsIgnoreCase("dialog")){
				a.addAttribute("onclick", "javaScript:callavel.xbl('xreport_window_dialog').open( null ,'" + escapeJs(title) + "' , '" + escapeJs(url_value) + "');");
				a.addAttribute("href", "javaScript:void(0);");
			}else if(mode.equalsIgnoreCase("replace")){
				a.addAttribute("onclick", "window.open(callavel.Request.addBsessionid('" + escapeJs(url_value) + "'),'_self')");
				a.addAttribute("href", "javaScript:void(0);");
			}
		} else {
			String model = mode.toLowerCase();
			if (linkParams.containsKey(model)) {
				Map paramMap = (Map) linkParams.get(model);
				String js = (String) paramMap.get("js"), attr = (String) paramMap.get("attr");
				if (null != js && !"".equals(js) && null != attr && !"".equals(attr)) {
					js = replaceToken(js, "%url%", escapeJs(url_value));
					js = replaceToken(js, "%title%", escapeJs(title));
					a.addAttribute(attr, js);
					a.addAttribute("href", "javaScript:void(0);");
				}
			}
		}

		a.setText(value);
	}
	
	/**
	 * The token is used as a split pattern with limit -1, so trailing empty pieces are kept and a
	 * token at the very end is still replaced. For example, "f('%url%')" with "a" gives "f('a')".
	 */
	private String replaceToken(String str, String token, String replace) {
		if (str.indexOf(token) > -1) {
			String[] strArray = str.split(token, -1);
			str = strArray[0];
			for (int l = 1; l < strArray.length; l++) {
				str += replace + strArray[l];
			}
		}
		return str;
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private String escapeJs(String str) {
		if (str == null)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; "it's" becomes "it\'s".
		return str.replace("\\", "\\\\").replace("'", "\\'");
	}
}
