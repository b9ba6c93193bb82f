/*
 * Base class for report-definition elements. It holds the element's name parts, child list,
 * attribute list and an id, and equality and hashing rest on the id alone. Subclasses implement
 * addElement to build the tree, and transform and prepareOutput to produce result elements.
 */
package com.callavel.report;

import org.dom4j.Element;
import org.xml.sax.Attributes;

/**
 * rpt元素
 * 
 */
abstract public class ReportElement extends ReportNode {
	/**
	 * Shared by all elements, so generated ids run JRE0, JRE1 and so on in construction order
	 * across every instance.
	 */
	private static int idCounter = 0;

	String id;

	String namespaceURI;

	String localName;

	String prefixName;

	String qualifiedName;

	ReportElementList contents = new ReportElementList();

	ReportAttributeList attributes = new ReportAttributeList();

	static public final String URL_RDL = "http://www.callavel.com/RDL";

	static public final String URL_XSLFO = "http://www.w3.org/1999/XSL/Format";

	ReportElement(String namespaceURI, String localName, String qualifiedName) {
		// A generated default id, which loadAttributes replaces when the element has an id
		// attribute.
		this.id = "JRE" + idCounter++;
		this.namespaceURI = namespaceURI;
		this.localName = localName;
		this.qualifiedName = qualifiedName;
		int i = 0;
		if ((i = qualifiedName.indexOf(":")) >= 0) {
			this.prefixName = qualifiedName.substring(0, i);
		}
	}

	public ReportElement getParent() {
		// A parent that is not a ReportElement, such as a ReportDocument, yields null.
		if (parent instanceof ReportElement) {
			return (ReportElement) parent;
		} else {
			return null;
		}
	}

	public ReportDocument getReportDocument() {
		// Climbs parent by parent until a ReportDocument returns itself; a detached element yields
		// null.
		if (parent != null) {
			return parent.getReportDocument();
		} else {
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return localName;
	}

	public String getPrefixName() {
		return prefixName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Depends only on id, matching equals. Because loadAttributes can change the id, it must not
	 * change while the element sits in a hash-based collection.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id.hashCode();
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ReportElement))
			return false;
		ReportElement other = (ReportElement) obj;
		// Two distinct elements with the same id attribute compare equal.
		return id.equals(other.id);
	}

	public ReportElementList getContents() {
		return contents;
	}

	public void addContent(ReportElement content) {
		contents.addReportElement(content);
	}

	public void removeContent(ReportElement content) {
		contents.removeReportElement(content);
	}

	public ReportAttributeList getAttributes() {
		return attributes;
	}

	public void addAttribute(ReportAttribute attribute) {
		attributes.addReportAttribute(attribute);
	}

	public void addAttribute(String namespaceURI, String localName,
			String qualifiedName, String value) {
		ReportAttribute attribute = new ReportAttribute(namespaceURI,
				localName, qualifiedName, value);
		attributes.addReportAttribute(attribute);
	}

	/**
	 * Creates an unqualified attribute: null namespace, and the local name also used as the
	 * qualified name.
	 */
	public void addAttribute(String localName, String value) {
		ReportAttribute attribute = new ReportAttribute(null, localName,
				localName, value);
		attributes.addReportAttribute(attribute);
	}

	public ReportAttribute getAttribute(String qualifiedName) {
		return attributes.getReportAttribute(qualifiedName);
	}

	public String getAttributeValue(String qualifiedName) {
		return getAttributeValue(qualifiedName,null);
	}
	
	/**
	 * Looks up by exact qualified name, so rdl:id and id are different keys.
	 */
	public String getAttributeValue(String qualifiedName, String defaultValue) {
		ReportAttribute a = attributes.getReportAttribute(qualifiedName);
		if (a != null) {
			return a.getValue();
		} else {
			return defaultValue;
		}
	}

	public void removeAttribute(ReportAttribute attribute) {
		attributes.removeReportAttribute(attribute);
	}

	int getLevel() {
		return 1;
	}

	abstract ReportElement addElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attributes)
			throws ReportConstructException;

	void rejectText(String text) throws ReportConstructException {
		// Whitespace-only text is accepted; any other text throws.
		if (text != null && !"".equals(text.trim())) {
			throw new ReportConstructException("[" + namespaceURI + "]"
					+ "[" + localName + "]" + "[" + qualifiedName
					+ "]不允许出现Text节点");
		}
	}

	/**
	 * 加载属性
	 * 
	 * @param attributes —— SAX属性
	 * @throws ReportConstructException
	 */
	void loadAttributes(Attributes attributes) throws ReportConstructException {
		// Appends the SAX attributes, then an id attribute, if present, overrides the generated
		// id.
		this.attributes.addAttributes(attributes);
		String id = this.getAttributeValue("id");
		if(id!=null){
			this.id = id;
		}
	}

	abstract Element transform(Element elemContext,
			TransformContext context, Element dataset) throws ReportTransformException;

	abstract void prepareOutput(Element parentResult)
			throws ReportTransformException;

}
