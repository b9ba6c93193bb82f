package com.callavel.report.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 按输出类型写出报表文档的XMLWriter
 */
public class XReportXMLWriter extends XMLWriter {
	private String type;

	// page-sequence-master的名字 -> 它引用的simple-page-master的名字
	private Map<String, String> masters = new HashMap<String, String>();

	public XReportXMLWriter(Writer writer, OutputFormat format) {
		super(writer, format);
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 类型为"doc"时，FOP的RTF输出只接受直接引用simple-page-master的page-sequence，
	 * 所以先记下每个page-sequence-master引用的simple-page-master。
	 */
	public void write(Document doc) throws IOException {
		masters.clear();
		if ("doc".equals(type)) {
			for (Iterator<?> it = doc.getRootElement().selectNodes("//*[local-name()='page-sequence-master']").iterator(); it.hasNext();) {
				Element master = (Element) it.next();
				Element ref = (Element) master.selectSingleNode(".//*[@master-reference]");
				if (ref != null) {
					masters.put(master.attributeValue("master-name"), ref.attributeValue("master-reference"));
				}
			}
		}
		super.write(doc);
	}

	/**
	 * page-sequence的master-reference改写为对应的simple-page-master，其它属性照原样写出
	 */
	protected void writeAttribute(Attribute attribute) throws IOException {
		Element parent = attribute.getParent();
		String master = masters.get(attribute.getValue());
		if (master != null && "master-reference".equals(attribute.getName()) && parent != null
				&& "page-sequence".equals(parent.getName())) {
			attribute = DocumentHelper.createAttribute(parent, attribute.getQName(), master);
		}
		super.writeAttribute(attribute);
	}
}
