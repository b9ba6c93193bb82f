/*
 * Converts a chart-editor definition and its data into dom4j report documents in the report
 * namespace. transform builds a model and a content-set. In the model, the chart data is copied
 * into a mapping element, and one skeleton dataset is added per data id referenced by the series.
 * In the content-set, cloned config and series-set elements have their refs rewritten into XPath
 * prefixes that point at those datasets. transformCellChart builds only the content-set, and
 * getCellChartControlModel builds only a detached model, both from the same helpers.
 */
package com.callavel.report.chart;

import com.callavel.report.ReportConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ChartTransformer {

	static Logger logger = Logger.getLogger(ChartTransformer.class);

	/**
	 * 将图表编辑控件配置转为XReport图形定义
	 */
	public static Document transform(Element chartDef, Element chartData) {
		try {
			// 创建编译报表文档
			Document doc = DocumentFactory.getInstance().createDocument();
			Element dReport = doc.addElement(new QName("report", ReportConstants.NS_RDL));
			// 生成报表Model
			generateXReportChartModel(chartData, chartDef, dReport.addElement(new QName("model", ReportConstants.NS_RDL)));
			// 生成报表内容
			generateXReportChartContentSet(chartDef, dReport.addElement(new QName("content-set", ReportConstants.NS_RDL)));
			return doc;
		} catch (Exception e) {
			throw new RuntimeException("生成图表定义失败", e);
		}
	}

	public static void generateXReportChartModel(Element chartData, Element chartDef, Element model) {
		// 生成Mapping节点
		Element mapping = model.addElement(new QName("mapping", ReportConstants.NS_RDL));
		mapping.clearContent();
		mapping.setContent(chartData.content());
		// 获取图表对象
		Element chartElement = chartDef.element("chart");
		// 创建Map存储需要的列信息
		HashMap<String, ArrayList<String>> columnsMap = new HashMap<String, ArrayList<String>>();

		// chartDef must contain a chart element with a series-set child, otherwise this throws a
		// NullPointerException.
		List<Element> seriesList = chartElement.element("series-set").elements("series");

		for (int i = 0; i < seriesList.size(); i++) {
			Element s = seriesList.get(i);
			String dataRef = s.attributeValue("ref");
			// 判断系列是series级别定义还是data级别定义
			if (dataRef == null || dataRef.equals("")) {
				// series下有多个data
				List<Element> dataList = s.elements("data");
				for (int j = 0; j < dataList.size(); j++) {
					Element datai = dataList.get(j);
					String ref = datai.attributeValue("ref");
					// The data block is the child of chartData whose element name and id attribute
					// both equal the ref, for example <s1 id="s1"> for ref s1; refs with no such
					// child are skipped.
					Element scope = (Element) chartData.selectSingleNode("./child::*[name()='" + ref + "' and @id = '" + ref + "']");
					if (scope != null) {
						List<Element> records = scope.elements();
						ArrayList<String> columns = null;
						// Columns for an id accumulate across every series and data entry that
						// references it.
						if (columnsMap.containsKey(ref)) {
							columns = columnsMap.get(ref);
						} else {
							columns = new ArrayList<String>();
						}
						for (int k = 0; k < records.size(); k++) {
							Element r = records.get(k);
							addDistinct(columns, r.getName());
						}
						columnsMap.put(ref, columns);
					}
				}
			} else {
				// 数据定义在series级别
				Element data = (Element) chartData.selectSingleNode("./child::*[name()='" + dataRef + "' and @id = '" + dataRef + "']");
				if (data != null) {
					List<Element> records = data.elements();
					ArrayList<String> columns = null;
					if (columnsMap.containsKey(dataRef)) {
						columns = columnsMap.get(dataRef);
					} else {
						columns = new ArrayList<String>();
					}
					for (int j = 0; j < records.size(); j++) {
						Element r = records.get(j);
						addDistinct(columns, r.getName());
					}
					columnsMap.put(dataRef, columns);
				}
			}
		}
		// Column order is first-seen, but datasets come out in HashMap order. For id s1 with
		// record children month and value, this builds dataset id=s1 > root > record ref=s1 >
		// month, value.
		for (Map.Entry<String, ArrayList<String>> e : columnsMap.entrySet()) {
			String id = e.getKey();
			ArrayList<String> columns = e.getValue();
			Element dataset = model.addElement(new QName("dataset", ReportConstants.NS_RDL));
			dataset.addAttribute("id", id);
			Element root = dataset.addElement("root");
			Element record = root.addElement("record");
			record.addAttribute("ref", id);
			for (int i = 0; i < columns.size(); i++) {
				record.addElement(columns.get(i));
			}
		}
	}

	private static void addDistinct(ArrayList<String> columns, String column) {
		// Blank names are ignored, and each name is kept only at its first position.
		if (column == null || column.equals("")) {
			return;
		}
		if (!columns.contains(column)) {
			columns.add(column);
		}
	}

	public static void generateXReportChartContentSet(Element chartDef, Element contentSet) {
		Element eContent = DocumentFactory.getInstance().createElement(new QName("content", ReportConstants.NS_RDL));
		Element eChart = eContent.addElement(new QName("chart", ReportConstants.NS_RDL));
		// 获取图表定义
		Element chartElement = chartDef.element("chart");
		// The clones are edited, so the refs in chartDef itself stay unchanged.
		Element config = (Element) chartElement.element("config").clone();
		Element series_set = (Element) chartElement.element("series-set").clone();
		// 获取图表系列定义
		List<Element> series = series_set.elements("series");
		for (int i = 0; i < series.size(); i++) {
			Element s = series.get(i);
			String dataRef = s.attributeValue("ref");
			// 判断系列是series级别定义还是data级别定义
			if (dataRef == null || dataRef.equals("")) {
				// series下有多个data
				List<Element> dataList = s.elements("data");
				for (int j = 0; j < dataList.size(); j++) {
					Element datai = dataList.get(j);
					String ref = datai.attributeValue("ref");
					// Each data ref is rewritten the same way as a series-level ref.
					datai.addAttribute("ref", formatRef(ref));
				}

			} else {
				// 数据定义在series级别
				s.addAttribute("ref", formatRef(s.attributeValue("ref")));
			}
		}
		eChart.add(config);
		eChart.add(series_set);
		contentSet.add(eContent);
	}

	public static String formatRef(String ref) {
		// A null or empty ref comes back unchanged.
		if (ref == null || ref.equals("")) {
			return ref;
		}
		// For s1, the result selects the record elements under the dataset whose id is s1. It ends
		// in a slash, so it is a path prefix rather than a complete expression.
		return ".//child::*[name() ='rdl:dataset' and @id = '" + ref + "']/child::*/child::*[name()='record']/";
	}

	public static Document transformCellChart(Element chartDef) {
		try {
			// 创建编译报表文档
			Document doc = DocumentFactory.getInstance().createDocument();
			// Unlike transform, this adds no model; getCellChartControlModel builds it separately.
			Element dReport = doc.addElement(new QName("report", ReportConstants.NS_RDL));
			// 生成报表内容
			generateXReportChartContentSet(chartDef, dReport.addElement(new QName("content-set", ReportConstants.NS_RDL)));
			return doc;
		} catch (Exception e) {
			throw new RuntimeException("生成图表定义失败", e);
		}
	}

	public static Element getCellChartControlModel(Element chartDef, Element chartData) {
		// The model element is created without an owning document.
		Element model = DocumentHelper.createElement(new QName("model", ReportConstants.NS_RDL));
		generateXReportChartModel(chartData, chartDef, model);
		return model;
	}

}
