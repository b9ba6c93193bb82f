/*
 * An RDL table that accepts at most one table-columns and one table-rows child, both in the RDL
 * namespace. Transforming creates a CompiledTable, compiles the columns and then the rows into it,
 * compiles the table itself and lets it write the output through the context's convertor.
 */
package com.callavel.report;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.xml.sax.Attributes;

public class Table extends RDLElement {

	private TableColumns columns;
	private TableRows rows;

	static Logger logger = Logger.getLogger(Table.class);

	Table() {
		super("table");
	}

	ReportElement addElement(String namespaceURL, String localName, String qualifiedName, Attributes attrs) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURL)) {
			if ("table-columns".equals(localName)) {
				if (columns == null) {
					columns = new TableColumns();
					columns.setParent(this);
					columns.loadAttributes(attrs);
					contents.addReportElement(columns);
					return columns;
				} else {
					// A second table-columns child aborts construction; table-rows below follows
					// the same rule.
					throw new ReportConstructException("table下只允许出现一个columns");
				}
			} else if ("table-rows".equals(localName)) {
				if (rows == null) {
					rows = new TableRows();
					rows.setParent(this);
					rows.loadAttributes(attrs);
					contents.addReportElement(rows);
					return rows;
				} else {
					throw new ReportConstructException("table下只允许出现一个rows");
				}
			}
		}
		throw new ReportConstructException(namespaceURL, localName, qualifiedName, this);
	}

	public short getNodeType() {
		return TABLE;
	}

	@Override
	Element transform(Element output, TransformContext context, Element repeatIndicesContainer) throws ReportTransformException {

		CompiledTable result = new CompiledTable(this, context);
		// Registered in the context under the table id plus "-result", e.g. "t1-result" for id
		// "t1", before columns and rows are compiled.
		context.setAttribute(id + "-result", result);
		// transform row & cell
		if (columns != null) {
			columns.compile(context, result, repeatIndicesContainer, 0, false);
		}
		if (rows != null) {
			rows.compile(context, result, repeatIndicesContainer, 0, false);
		}
		result.compile();
		return result.transform(output, context.getConvertor());
	}

}
