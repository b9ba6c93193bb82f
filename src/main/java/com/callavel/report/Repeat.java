/*
 * Builds and compiles a repeated (dynamic) block of table content. While the definition is parsed,
 * addElement takes RDL-namespace table-column, table-row, nested repeat and variable children, and
 * throws for anything else. At compile time the nodeset path gets the first $variable resolved,
 * then dataset.field references are replaced with quoted values. The path then selects data
 * elements through the parent table context's result table, and every child is compiled once per
 * selected element. Children are laid out one after another by adding the returned lengths to
 * start. With pagerecord and autoFillRow set for pdf, preview or print output, extra rows with
 * null data pad the count to a whole page.
 */
package com.callavel.report;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.xml.sax.Attributes;

/**
 * 动态元素
 *
 */
public class Repeat extends CompilableElement {
	/**
	 * Used only for the debug message that reports the original and padded row counts.
	 */
	static Logger logger = Logger.getLogger(Repeat.class);

	Repeat() {
		super("repeat");
	}

	/**
	 * Each accepted child has its parent set before its attributes load. It is appended to
	 * contents, so document order is also compile order. A non-RDL namespace or any other local
	 * name throws, with a message naming this element.
	 */
	ReportElement addElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attributes)
			throws ReportConstructException {
		if (ReportConstants.URL_RDL.equalsIgnoreCase(namespaceURI)) {
			if ("table-column".equals(localName)) {
				TableColumn tc = new TableColumn();
				tc.setParent(this);
				tc.loadAttributes(attributes);
				contents.addReportElement(tc);
				return tc;
			} else if ("table-row".equals(localName)) {
				TableRow tr = new TableRow();
				tr.setParent(this);
				tr.loadAttributes(attributes);
				contents.addReportElement(tr);
				return tr;
			} else if ("repeat".equals(localName)) {
				Repeat r = new Repeat();
				r.setParent(this);
				r.loadAttributes(attributes);
				contents.addReportElement(r);
				return r;
			} else if ("variable".equals(localName)) {
				Variable v = new Variable();
				v.setParent(this);
				v.loadAttributes(attributes);
				contents.addReportElement(v);
				return v;
			}
		}
		throw new ReportConstructException(namespaceURI, localName,
				qualifiedName, this);
	}

	public short getNodeType() {
		return REPEAT;
	}

	/**
	 * Returns the total length produced by all rows, with start as the offset of the first one.
	 * parent is cast to CompiledTableContext, so any other context type fails with
	 * ClassCastException.
	 */
	public int compile(TransformContext context, CompiledContext parent, Element dataset,
			int start, boolean pageEnd) throws ReportTransformException {
		int len = 0;
		String mainField = this.getAttributeValue("main-field");
		String path = this.getAttributeValue("nodeset");
		if (path == null) {
			throw new ReportTransformException("repeat元素缺少nodeset属性");
		}
		CompiledTable table = ((CompiledTableContext) parent).getResultTable();

		// Variables are resolved before field references, so a variable whose value contains
		// dataset.field text has that text substituted too.
		path = replaceFieldReferences(context, resolveVariables(path, parent), dataset);
		// A null selection skips all rendering and the method returns 0.
		List<Element> list = (List) table.selectXPathNodes(path, context.resolveElement(path, dataset));
		if (list != null) {
			int count = list.size();
			int prpage = Integer.parseInt(this.getAttributeValue("pagerecord", "-1"));
			boolean hasNull = Boolean.valueOf(this.getAttributeValue("autoFillRow", "false")).booleanValue();
			String exportType = context.getConvertor().getType();
			if (hasNull && prpage > -1
					&& ("pdf".equals(exportType) || "preview".equals(exportType) || "print".equals(exportType))) {
				// Pads up to the next multiple of pagerecord; for example 7 rows with pagerecord 5
				// give 7 + 5 - 2 = 10, while 10 rows stay 10.
				if (list.size() % prpage != 0) {
					count	= list.size()+ prpage - list.size() % prpage;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("原始行["	+ list.size() + "]要渲染行[" + count + "]pagerecord[" + prpage + "]");
				}
			}

			int row = 0;
			while (row < count) {
				Element data = null;
				// Rows past the real data are padding rows, and their children compile with null
				// data.
				if(row < list.size()){
					data = list.get(row);
				}
				// Each row gets its own CompiledDynamic context under the same parent.
				CompiledDynamic ctx = new CompiledDynamic(parent, this); // 行号
				for (int i = 0; i < contents.elementCount; i++) {
					pageEnd = false;
					// Only the last child of a row whose 1-based number is a multiple of
					// pagerecord ends a page, and never on the final row. With pagerecord 5 and
					// count 10 this happens at row index 4 only.
					if (prpage > -1 && (row + 1)% prpage == 0 && row != count - 1 && i == contents.elementCount - 1) {
						pageEnd = true;
					}
					CompilableElement child = (CompilableElement) contents
							.getReportElement(i);
					// Table rows learn the main-field name and the zero-based row index before
					// they compile.
					if (child instanceof TableRow) {
						((TableRow) child).setMainField(mainField);
						((TableRow) child).setEditRowNum(row);
					}
					// Each child starts where the previous output ended, so len is both the
					// running offset and the result.
					len += child.compile(context, ctx, data, start + len,
							pageEnd);
				}
				row++;
			}
			/**
			 * 当表格没有动态行数据时也要有空白行显示
			 * 
			 */
			if(list.size() == 0 && list.size()==count){
				// Padding never applies to zero rows, so this runs whenever the selection is
				// empty. The children compile once against the whole dataset instead of null, with
				// the caller's pageEnd passed unchanged.
				CompiledDynamic ctx = new CompiledDynamic(parent, this); 
				// 行号
				for (int i = 0; i < contents.elementCount; i++) {
					len += ((CompilableElement) contents.getReportElement(i))
							.compile(context, ctx, dataset, start + len, pageEnd);
				}
			}
		}
		return len;
	}

	/**
	 * For every dataset name in the context, each name.field match is replaced by the text of the
	 * first descendant element named field, in single quotes. For example, orders.code with code
	 * text A1 becomes 'A1'. A field with no such element is left as written.
	 */
	private String replaceFieldReferences(TransformContext context, String path, Element dataset) {
		for(String key : context.getDatasets().keySet()){
			Pattern p = Pattern.compile(key+"\\.(\\w)+");
			Matcher m = p.matcher(path);
			while(m.find()){
				String value = m.group();
				String field = value.replace(key+".", "");
				if(dataset.selectSingleNode(".//"+field) != null){
					Element con = (Element)dataset.selectSingleNode(".//"+field);
					value = "'"+con.getText()+"'";
					path = path.replace(m.group(), value);
				}
			}
		}
		return path;
	}

	/**
	 * Only the first $name in the path is resolved. It is looked up among the variable contexts
	 * of the children, and the search climbs to the parent only while the current context is a
	 * CompiledTableContext. An unresolved name is left unchanged.
	 */
	private String resolveVariables(String path, CompiledContext ctx) {
		Pattern p = Pattern.compile("\\$(\\w)+");
		Matcher m = p.matcher(path);
		if(m.find()){
			String name = m.group();
			if(name.startsWith("$"))
				name = name.substring(1);
			for(CompiledContext variable: ctx.getChildren()){
				if(variable.getContextType() == CompiledTableContext.RESULT_VARIABLE){
					if(variable.name.equals(name)){
						// String.replace substitutes every occurrence of the matched $name text,
						// not only the first one.
						String value = ((CompiledVariable)variable).getValue();
						return path.replace(m.group(), value);
					}
				}
			}
			if(ctx instanceof CompiledTableContext)
				return resolveVariables(path, ctx.getParent());
		}
		return path;
	}
}
