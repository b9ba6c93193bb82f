/*
 * Wraps raw XML from the report definition as a dom4j element tree that is built while parsing,
 * not during transformation. A Dom4jElement whose parent is not a Dom4jElement creates a detached
 * dom4j root that carries the parent's inherited namespaces. Each nested child is appended
 * straight into its parent's dom4j node, and attributes and text are written there as they load.
 * The tree is reached through asDom4jElement, while transform and prepareOutput always throw.
 */
package com.callavel.report;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.xml.sax.Attributes;

public class Dom4jElement extends ReportElement {
	private org.dom4j.Element domElement;

	Dom4jElement(ReportElement parent, String namespaceURI, String localName,
			String qName) {
		super(namespaceURI, localName, qName);
		this.parent = parent;
		// In the nested case the new node is created inside the parent's dom4j node, so the dom4j
		// tree mirrors the report tree without a separate copy step.
		if (this.parent instanceof Dom4jElement) {
			Dom4jElement dom4jParent = (Dom4jElement) parent;
			if (namespaceURI != null)
				this.domElement = dom4jParent.domElement.addElement(new QName(
						localName, new Namespace(this.prefixName, namespaceURI)));
			else
				this.domElement = dom4jParent.domElement.addElement(localName);

		} else {
			DocumentFactory docFactory = DocumentFactory.getInstance();
			if (namespaceURI != null) {
				this.domElement = docFactory.createElement(qName, namespaceURI);
			} else {
				this.domElement = docFactory.createElement(localName);
			}
			// Only the root of a dom4j subtree gets the inherited namespace declarations, and its
			// descendants see them through it.
			for (Namespace namespace : parent.getInheritNamespaces())
				domElement.add(namespace);
		}
	}

	ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		ReportElement result = new Dom4jElement(this, namespaceURI, localName,
				qName);
		result.loadAttributes(atts);
		this.contents.addReportElement(result);
		return result;
	}

	Element transform(Element parentDomElement, TransformContext context,
			Element rowElement) throws ReportTransformException {
		throw new ReportTransformException("Dom4jElement不能用于转换和计算");
	}

	void loadAttributes(Attributes atts) throws ReportConstructException {
		super.loadAttributes(atts);
		for (ReportAttribute att : attributes) {
			// Attributes with no local name stay in the report attribute list but are not written
			// to the dom4j node.
			if (att.getLocalName() != null)
				this.domElement.addAttribute(
						new QName(att.getLocalName(), new Namespace(att
								.getPrefixName(), att.getNamespaceURI())),
						att.getValue());
		}
	}

	void addNamespace(String prefix, String uri) {
		domElement.addNamespace(prefix, uri);
	}
	/**
	 * Text is added to the dom4j node as it is, whitespace-only runs included.
	 */
	void rejectText(String text) throws ReportConstructException {
		domElement.addText(text);
	}

	public short getNodeType() {
		return DOM4J_ELEMENT;
	}

	public org.dom4j.Element asDom4jElement() {
		return domElement;
	}

	void prepareOutput(Element parentDomElement) throws ReportTransformException {
		throw new ReportTransformException("Dom4jElement不能用于转换和计算");
	}
}
