/*
 * Holds one attribute as its namespace URI, local name, qualified name, value, and the prefix
 * taken from the qualified name.
 */
package com.callavel.report;

/**
 * 属性
 * 
 */
public class ReportAttribute {
	String namespaceURI;

	String localName;

	String prefixName;

	String qualifiedName;

	String value;

	public ReportAttribute(String namespaceURI, String localName,
			String qualifiedName, String value) {
		this.namespaceURI = namespaceURI;
		this.localName = localName;
		this.qualifiedName = qualifiedName;
		this.value = value;
		int i = 0;
		// The prefix is the text before the first colon, so rdl:id gives rdl. A name with no colon
		// leaves prefixName null, and a null qualifiedName throws NullPointerException.
		if ((i = qualifiedName.indexOf(":")) >= 0) {
			this.prefixName = qualifiedName.substring(0, i);
		}
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public void setNamespaceURI(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getPrefixName() {
		return prefixName;
	}

	public void setPrefixName(String prefixName) {
		this.prefixName = prefixName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Does not recompute prefixName, which keeps the value derived from the earlier qualified
	 * name.
	 */
	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
