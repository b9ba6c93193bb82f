/*
 * XMLWriter that, when its type is "doc", writes a copy of the document in which each
 * page-sequence refers directly to the simple-page-master named inside its page-sequence-master;
 * any other type, including null, writes the document unchanged.
 */
package com.callavel.report.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 按输出类型写出报表文档的XMLWriter
 */
public class XReportXMLWriter extends XMLWriter {
	private String type;

	public XReportXMLWriter(Writer writer, OutputFormat format) {
		super(writer, format);
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 类型为"doc"时，FOP的RTF输出只接受直接引用simple-page-master的page-sequence，
	 * 所以在副本中把page-sequence的master-reference改为page-sequence-master引用的simple-page-master。
	 */
	public void write(Document doc) throws IOException {
		if ("doc".equals(type)) {
			// Cloned so the caller's document keeps its page-sequence-master references.
			doc = (Document) doc.clone();
			for (Iterator<?> it = doc.selectNodes("//*[local-name()='page-sequence']").iterator(); it.hasNext();) {
				Element sequence = (Element) it.next();
				String master = doc.valueOf("//*[local-name()='page-sequence-master'][@master-name='"
						+ sequence.attributeValue("master-reference") + "']//@master-reference");
				// Empty when no page-sequence-master carries that name, so the existing reference
				// stays.
				if (master.length() > 0) {
					sequence.addAttribute("master-reference", master);
				}
			}
		}
		super.write(doc);
	}
}
