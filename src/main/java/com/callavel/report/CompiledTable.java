/*
 * Acts as the root context of one report table: it has no parent, answers itself as the result
 * table, and indexes every named child result so lookups by "name" or "$name" find it. Gathers
 * must be set, one per direction, before compile, because compile builds a CompiledSheet that
 * reads them in its constructor and then runs prepare and compile on it. transform adds the table
 * element and lets the sheet fill it. XPath queries and context attributes are forwarded to the
 * shared TransformContext.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class CompiledTable extends CompiledTableContext {

	private TransformContext transformContext; // 转换上下文

	private CompiledGather horizontalGather;
	private CompiledGather verticalGather;

	/**
	 * Results grouped by name in registration order; duplicates under one name are all kept.
	 */
	private HashMap<String, List<CompiledTableContext>> resultsByName = new HashMap<String, List<CompiledTableContext>>();

	private CompiledSheet sheet;

	public CompiledTable(Table table, TransformContext context) {
		super(RESULT_TABLE, null, table);
		this.transformContext = context;
	}

	@Override
	public int resultSize() {
		return 1;
	}

	@Override
	public int resultSize(String elementName) {
		return 1;
	}

	@Override
	public CompiledTable getResultTable() {
		return this;
	}

	/**
	 * A null result is ignored, and a name's list is created on its first result.
	 */
	public void addResult(CompiledTableContext result) {
		if (result == null)
			return;

		String name = result.getName();

		List<CompiledTableContext> list = resultsByName.get(name);
		if (list == null) {
			list = new ArrayList<CompiledTableContext>();
			resultsByName.put(name, list);
		}
		list.add(result);
	}

	/**
	 * One leading "$" is stripped; an unknown name returns null rather than an empty list.
	 */
	public List<CompiledTableContext> getResults(String name) {
		if (name.startsWith("$"))
			name = name.substring(1);
		return resultsByName.get(name);
	}

	/**
	 * Returns the first result registered under the name, or null when there is none.
	 */
	public CompiledTableContext getSingleResult(String name) {
		List<CompiledTableContext> list = getResults(name);
		if (list == null || list.isEmpty())
			return null;
		else
			return list.get(0);
	}
	
	@Override
	public List<CompiledDimension> getCompiledProjection() {
		throw new UnsupportedOperationException();
	}

	public CompiledGather getHorizontalGather() {
		return horizontalGather;
	}

	public CompiledGather getVerticalGather() {
		return verticalGather;
	}

	/**
	 * At most one gather per direction is allowed; a second one of the same direction throws.
	 */
	public void setGather(CompiledGather gather) throws ReportTransformException {
		if (gather.isVertical()) {
			if (verticalGather != null) {
				throw new ReportTransformException("纵向Gather已经存在");
			}
			verticalGather = gather;
		}
		else {
			if (horizontalGather != null) {
				throw new ReportTransformException("横向Gather已经存在");
			}
			horizontalGather = gather;
		}
	}

	/**
	 * Delegates to the horizontal gather, so setGather must already have supplied one; the row
	 * overload needs the vertical gather in the same way.
	 */
	public void addDimension(CompiledContext context, TableColumn column,
			Element e, int level) throws ReportTransformException {
		horizontalGather.addDimension(context, column, e, level);
	}

	public void addDimension(CompiledContext context, TableRow row, Element e,
			int level, boolean top) throws ReportTransformException {
		verticalGather.addDimension(context, row, e, level, top);
	}

	public List<Node> selectXPathNodes(String xpath, Element context) {
		return transformContext.selectNodes(xpath, context);
	}

	public Node selectXPathSingleNode(String xpath, Element context) {
		return transformContext.selectNode(xpath, context);
	}

	public Object calculateXPathValue(String xpath, Element context,
			String defaultValue) {
		return transformContext.evaluateOrDefault(xpath, context, defaultValue);
	}

	public void compile() throws ReportTransformException {
		sheet = new CompiledSheet(this);
		sheet.prepare();
		sheet.compile();
	}

	@Override
	public String toString() {
		// The sheet exists only after compile has run.
		return sheet.toString();
	}

	public Element transform(Element target, Convertor convertor)
			throws ReportTransformException {
		Element table = convertor.addTable(target, (Table) entity);
		sheet.transform(table, convertor);
		return table;
	}

	/**
	 * @return the transformContext
	 */
	public TransformContext getTransformContext() {
		return transformContext;
	}

	public void addContext(String key, Object value) {
		transformContext.setAttribute(key, value);
	}

	public void removeContext(String key) {
		transformContext.removeAttribute(key);
	}

	public TransformContext getContext() {
		return transformContext;
	}
}
