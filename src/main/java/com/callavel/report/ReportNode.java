/*
 * Abstract base for the nodes of a report tree: it defines the node type codes that getNodeType
 * returns, a parent link set by setParent, and a map of namespace prefixes declared on the node.
 * getInheritNamespaces combines a node's own declarations with those of every ancestor by
 * following parent links up to the root. Cloning is refused unless a subclass overrides clone.
 */
package com.callavel.report;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.dom4j.Namespace;

/**
 * 该类是{@link ReportElement}、{@link ReportDocument}等类的抽象父类
 * 定义了后者功能的公共部门，包括{@link #getDeclaredNamespaces()}、
 * {@link #getInheritNamespaces()}、{@link #getNodeType()}、{@link #getParent()}等方法
 */
public abstract class ReportNode implements Cloneable {

	/**
	 * Generic code; Style and Styles return it from getNodeType.
	 */
	public static final short NODE = 0;

	/**
	 * ReportDocument节点
	 */
	public static final short DOCUMENT = 1;

	/**
	 * Element节点
	 */
	public static final short ELEMENT = 2;

	/**
	 * RDLElement节点
	 */
	public static final short RDL_ELEMENT = 3;

	/**
	 * FOElement节点
	 */
	public static final short FO_ELEMENT = 4;

	/**
	 * Dom4jElement节点
	 */
	public static final short DOM4J_ELEMENT = 5;

	/**
	 * REPORT节点
	 */
	public static final short REPORT = 6;

	/**
	 * MODEL节点
	 */
	public static final short MODEL = 7;

	/**
	 * ReportDataSet节点
	 */
	public static final short DATASET = 8;

	/**
	 * LayoutSet节点
	 */
	public static final short LAYOUT_SET = 9;

	/**
	 * 节点
	 */
	public static final short LAYOUT = 10;

	/**
	 * 节点
	 */
	public static final short LAYOUT_REGION = 11;

	/**
	 * 节点
	 */
	public static final short CONTENT_SET = 12;

	/**
	 * 节点
	 */
	public static final short CONTENT = 13;

	/**
	 * 节点
	 */
	public static final short TABLE = 14;

	/**
	 * 节点
	 */
	public static final short TABLE_COLUMNS = 15;

	/**
	 * 节点
	 */
	public static final short TABLE_COLUMN = 16;

	/**
	 * 节点
	 */
	public static final short TABLE_ROWS = 17;

	/**
	 * 节点
	 */
	public static final short TABLE_ROW = 18;

	/**
	 * 节点
	 */
	public static final short TABLE_CELL = 19;

	/**
	 * 节点
	 */
	public static final short REPEAT = 20;

	/**
	 * 节点
	 */
	public static final short VARIABLE = 21;

	/**
	 * 节点
	 */
	public static final short REPORT_DATA = 22;

	/**
	 * 节点
	 */
	public static final short MAPPING = 23;

	/**
	 * 节点
	 */
	public static final short MULTI_REPEAT = 24;

	/**
	 * 节点
	 */
	public static final short DATASETMAPPING = 25;

	/**
	 * style节点
	 */
	public static final short STYLE = 26;

	/**
	 * 样式节点
	 */
	public static final short ALIGNMENT = 27;

	/**
	 * 样式节点
	 */
	public static final short FONT = 28;

	/**
	 * 样式节点
	 */
	public static final short INTERIOR = 29;

	/**
	 * 样式节点
	 */
	public static final short NUMBERFORMAT = 30;

	/**
	 * 样式节点
	 */
	public static final short BORDERS = 31;

	/**
	 * 样式节点
	 */
	public static final short BORDER = 32;

	ReportNode parent;

	/**
	 * One URI per prefix: declaring the same prefix again on this node overwrites the earlier URI.
	 */
	private HashMap<String, String> namespaces = new HashMap<String, String>();

	ReportNode() {

	}

	public abstract short getNodeType();

	public abstract ReportElement getParent();

	public abstract ReportDocument getReportDocument();

	void setParent(ReportNode parent) {
		this.parent = parent;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Always throws, so a subclass calling super.clone() gets CloneNotSupportedException.
		throw new CloneNotSupportedException();
	}

	void addNamespace(String prefix, String uri) {
		// Mappings with a null or empty prefix or URI are dropped, so default-namespace
		// declarations, which SAX reports with an empty prefix, are never stored.
		if (prefix == null || "".equals(prefix)) {
			return;
		}
		if (uri == null || "".equals(uri)) {
			return;
		}
		namespaces.put(prefix, uri);
	}

	public Collection<Namespace> getDeclaredNamespaces() {
		// A new set is built on each call, so changes a caller makes to it do not reach the node's
		// map.
		HashSet<Namespace> result = new HashSet<Namespace>();
		for (String prefix : namespaces.keySet()) {
			result.add(new Namespace(prefix, namespaces.get(prefix)));
		}
		return result;
	}

	public Collection<Namespace> getInheritNamespaces() {
		// Recurses through parent until a node with no parent; every ancestor's namespaces are
		// added into the set built for this node.
		Collection<Namespace> result = getDeclaredNamespaces();
		if (parent != null) {
			result.addAll(parent.getInheritNamespaces());
		}
		return result;
	}
}
