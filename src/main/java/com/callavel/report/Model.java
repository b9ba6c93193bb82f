/*
 * Builds the model section: an RDL mapping child becomes its single Mapping, any other RDL child
 * becomes a Dataset, and other namespaces are rejected.
 */
package com.callavel.report;

import org.xml.sax.Attributes;

public class Model extends RDLElement {
	private Mapping mapping;

	Model() {
		super("model");
	}

	@Override
	public ReportElement addElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws ReportConstructException {
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(namespaceURI)) {
			RDLElement result;
			if ("mapping".equals(localName)) {
				// A second mapping throws an unchecked RuntimeException rather than a
				// ReportConstructException.
				if (this.mapping != null)
					throw new RuntimeException("model节点下mapping节点已经存在");
				else {
					this.mapping = new Mapping();
					result = mapping;
				}
			} else {
				result = new Dataset();
			}
			// The child is added to contents before its parent and attributes are set.
			this.contents.addReportElement(result);
			result.setParent(this);
			result.loadAttributes(atts);
			return result;
		}
		throw new ReportConstructException(namespaceURI, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return MODEL;
	}

	public Mapping getMapping() {
		return mapping;
	}

}
