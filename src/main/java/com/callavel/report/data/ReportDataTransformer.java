/*
 * Turns source XML into report data by generating XSLT 2.0 stylesheets from each dataset
 * definition and running them with Saxon. Per dataset, an optional pre-pass labels records of the
 * referenced source dataset by the first condition that holds, then a second stylesheet walks the
 * definition tree recursively, emitting for-each-group for grouping elements and for-each for
 * record elements, with field names rewritten to source paths. A PathResolver shared within one
 * stylesheet build caches each mapped dataset's field-to-path map and regex. The per-dataset
 * outputs are merged under one rdl:model root.
 */
package com.callavel.report.data;

import com.callavel.report.Dataset;
import com.callavel.report.Mapping;
import com.callavel.report.Model;
import com.callavel.report.ReportConstants;
import com.callavel.report.ReportDocument;
import com.callavel.report.ReportElement;
import com.callavel.report.ReportElementList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * 报表数据转换器
 */
public class ReportDataTransformer {
	/**
	 * 转换数据
	 */
	private static Document transformDocument(Document document, Document stylesheet) {
		// Saxon is created directly because the generated stylesheets declare version 2.0 and use
		// for-each-group and current-group(); a new factory and compiled Templates are made on
		// every call.
		TransformerFactory factory = new TransformerFactoryImpl();
		try {
			Templates templates = factory.newTemplates(new DocumentSource(stylesheet));
			DocumentSource source = new DocumentSource(document);
			DocumentResult result = new DocumentResult();
			templates.newTransformer().transform(source, result);
			return result.getDocument();
		} catch (Exception e) {
			// Any compile or runtime failure, checked or not, is rethrown unchecked with the
			// original as cause.
			throw new ReportDataTransformException("转换数据失败", e);
		}
	}
	
	// 用map中对应的值替换模板中所有匹配regex的片段
	private static String replaceWithMap(String template, String regex, HashMap<String, String> map) {
		// Each match is replaced by map.get of the exact matched text, so regex is expected to
		// match only keys of map; with map {amount=@amt} and regex \bamount\b, the template amount
		// > 0 becomes @amt > 0.
		Matcher matcher = Pattern.compile(regex).matcher(template);
		StringBuffer sb = new StringBuffer();
		while (matcher.find())
			matcher.appendReplacement(sb, map.get(matcher.group()));
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 创建数据集转换样式表
	 */
	private static Document createDatasetStylesheet(Dataset dataset, Mapping mapping) {
		// The result is one template matching any element that writes rdl:model, then rdl:dataset
		// with this dataset's id, then root; everything inside root comes from the definition
		// tree.
		Document document = DocumentFactory.getInstance().createDocument();
		Element stylesheet = document.addElement(new QName("stylesheet", ReportConstants.NS_XSL));
		stylesheet.add(ReportConstants.NS_CALLAVEL);
		stylesheet.add(ReportConstants.NS_RDL);
		stylesheet.addAttribute("version", "2.0");

		Element template = stylesheet.addElement(new QName("template", ReportConstants.NS_XSL));
		template.addAttribute("match", "*");
		Element modelElement = template.addElement(new QName("element", ReportConstants.NS_XSL));
		modelElement.addAttribute("name", "rdl:model");
		Element datasetElement = modelElement.addElement(new QName("element", ReportConstants.NS_XSL));
		datasetElement.addAttribute("name", "rdl:dataset");
		Element idElement = datasetElement.addElement(new QName("attribute", ReportConstants.NS_XSL));
		idElement.addAttribute("name", "id");
		Element value = idElement.addElement(new QName("value-of", ReportConstants.NS_XSL));
		value.addAttribute("select", "'" + dataset.getId() + "'");

		Element rootElement = datasetElement.addElement(new QName("element", ReportConstants.NS_XSL));
		rootElement.addAttribute("name", "root");

		ReportElement reportElement = null;
		// Only the first child of the dataset's contents is read; its children become the
		// top-level templates under root.
		if (dataset.getContents().size() > 0) {
			reportElement = dataset.getContents().getReportElement(0);
		}
		// 加一个for每个组内数据去掉分组列
		PathResolver pathResolver = new PathResolver(mapping);
		// While recursing, maps each enclosing grouping element to the dataset name it groups, so
		// nested record elements can tell whether a dataset is already held in a group variable.
		LinkedHashMap<ReportElement, String> historyGroups = new LinkedHashMap<ReportElement, String>();
		// A dataset without children gives an empty root.
		ReportElementList rdls = reportElement == null ? new ReportElementList() : reportElement.getContents();
		for (ReportElement rdl : rdls)
			appendElementTemplate(rootElement, rdl, null, null, pathResolver, historyGroups);

		return document;
	}
	
	/**
	 * Appends the XSLT for one definition element under element and recurses into groups;
	 * groupRdlElement and groupName are the enclosing grouping element and the dataset it groups,
	 * both null at the top level.
	 */
	private static void appendElementTemplate(Element element, ReportElement rdlElement, ReportElement groupRdlElement,
			String groupName, PathResolver pathResolver, LinkedHashMap<ReportElement, String> historyGroups) {
		String lname = rdlElement.getLocalName();
		String gElementName = groupRdlElement != null ? groupRdlElement.getLocalName() : null;
		// The group branch below already writes the group name plus _name element with the group
		// key, so a child of that name is skipped.
		if (gElementName != null && (gElementName + "_name").equals(lname))
			// 分组列已输出，直接返回
			return;

		String ds = rdlElement.getAttributeValue("ref");
		if (ds == null)
			ds = groupName;

		// 为跨引用分组增加临时变量
		if (groupName != null && !ds.equals(groupName)) {
			Element groupVariable = element.addElement(new QName("variable", ReportConstants.NS_XSL));
			groupVariable.addAttribute("name", groupName);
			groupVariable.addAttribute("select", "current-group()");
		}

		if (groupRdlElement != null)
			historyGroups.put(groupRdlElement, groupName);

		HashMap<String, String> pathMap = pathResolver.getPathMap(ds);
		String regex = pathResolver.getRegex(ds);
		String field = null;
		// A record element becomes an xsl:for-each whose body writes one record element with one
		// child per field, each valued from that field's mapped path.
		if ("record".equals(lname)) {
			Element forEach = element.addElement("xsl:for-each");
			String path = null;
			String datasetId = pathResolver.getDatasetId(ds);
			String datasetPath = pathResolver.getDatasetPath(ds);
			if (gElementName != null) {
				// Inside a group the rows come from the current group when it groups the same
				// dataset, else from a variable saved by an enclosing cross-reference, else from
				// an absolute path into the source dataset with the mapped id and path.
				if (ds.equals(groupName)) {
					// 分组内对象输出
					path = "current-group()";
				} else if (containsGroupName(historyGroups, ds)) {
					// 交叉引用的分组对象输出
					path = String.format("$%s", ds);
				} else {
					// 交叉引用的外部对象输出
					path = String.format("//rdl:dataset[@id='%s']/%s", datasetId, datasetPath);
				}

				String cross_condition = rdlElement.getAttributeValue("cross-condition");
				// Field names in the condition become paths and the result is appended as a
				// predicate: path current-group() with cross-condition amount > 0 and amount
				// mapped to @amt gives current-group()[@amt > 0].
				if (cross_condition != null)
					path = String.format("%s[%s]", path, replaceWithMap(cross_condition, regex, pathMap));
				forEach.addAttribute("select", path);
			} else {
				path = String.format("//rdl:dataset[@id='%s']/%s", datasetId, datasetPath);
				forEach.addAttribute("select", path);
			}

			// The loop body must go into the returned element, which is the xsl:if added for a
			// filter, or the loop itself when there is none.
			forEach = applySortAndFilter(forEach, rdlElement, ds, pathResolver);

			Element recordNode = forEach.addElement(new QName("element", ReportConstants.NS_XSL));
			recordNode.addAttribute("name", "record");
			for (ReportElement c : rdlElement.getContents()) {
				field = c.getLocalName();
				Element elementNode = recordNode.addElement("xsl:element");
				elementNode.addAttribute("name", field);
				Element valueNode = elementNode.addElement("xsl:value-of");
				String select = lookup(field, pathMap);
				valueNode.addAttribute("select", select);
			}
		} else {
			// Any other element groups rows by the path mapped to its own name, writes an element
			// of that name holding a name plus _name child with the group key, and recurses with
			// itself as the group.
			Element group = element.addElement(new QName("for-each-group", ReportConstants.NS_XSL));

			String select = null;
			String datasetPath = null;
			String datasetId = null;
			// Rows are fetched anew only when the dataset differs from the enclosing group's;
			// otherwise datasetId stays null and the current group is regrouped.
			if (!ds.equals(groupName)) {
				datasetId = pathResolver.getDatasetId(ds);
				datasetPath = pathResolver.getDatasetPath(ds);
			}
			if (datasetId != null) {
				// 重新获取数据
				String group_condition = rdlElement.getAttributeValue("cross-condition");
				if (group_condition != null && !"".equals(group_condition)) {
					HashMap<String, String> groupPathMap = pathResolver.getPathMap(groupName);
					// The condition may name fields of either dataset, so both regexes are joined
					// and both maps merged; on a shared field name the group dataset's path wins
					// because it is put last.
					String conditionRegex = regex + "|" + pathResolver.getRegex(groupName);
					// A copy, so the cached map of ds keeps its own paths.
					HashMap<String, String> conditionMap = new HashMap<String, String>(pathMap);
					conditionMap.putAll(groupPathMap);
					// Without a mapped path, * takes every child of the dataset element.
					select = String.format("//rdl:dataset[@id='%s']/%s[%s]", datasetId, datasetPath != null ? datasetPath : "*",
							replaceWithMap(group_condition, conditionRegex, conditionMap));
				} else {
					select = String.format("//rdl:dataset[@id='%s']/%s", datasetId, datasetPath != null ? datasetPath : "*");
				}
			} else
				select = "current-group()";

			field = lookup(lname, pathMap);
			group.addAttribute("select", select);
			// group-by uses the path mapped to the element's own local name, so a grouping element
			// shares its name with a field of its dataset.
			group.addAttribute("group-by", field);

			group = applySortAndFilter(group, rdlElement, ds, pathResolver);

			Element groupNode = group.addElement(new QName("element", ReportConstants.NS_XSL));
			groupNode.addAttribute("name", lname);

			Element nameNode = groupNode.addElement(new QName("element", ReportConstants.NS_XSL));
			nameNode.addAttribute("name", lname + "_name");

			Element valueNode = nameNode.addElement(new QName("value-of", ReportConstants.NS_XSL));
			valueNode.addAttribute("select", field);

			for (ReportElement c : rdlElement.getContents())
				appendElementTemplate(groupNode, c, rdlElement, ds, pathResolver, historyGroups);
		}

		// Removing the entry added on entry keeps the map limited to the groups enclosing the
		// element being built.
		if (groupRdlElement != null)
			historyGroups.remove(groupRdlElement);
	}
	
	/**
	 * True when an enclosing group on the current path groups dataset ds; the caller then reads
	 * its rows through $ds.
	 */
	private static boolean containsGroupName(LinkedHashMap<ReportElement, String> historyGroups, String ds) {
		for (ReportElement e : historyGroups.keySet()) {
			if (ds.equals(historyGroups.get(e)))
				return true;
		}
		return false;
	}

	/**
	 * Adds xsl:sort before xsl:if so the sort stays the loop's first child as XSLT requires, and
	 * returns the element that should receive the loop body.
	 */
	private static Element applySortAndFilter(Element parentElement, ReportElement rdlElement, String ds, PathResolver pathResolver) {
		// for-each和for-each-group都要支持排序和过滤
		// record节点的排序和过滤取自其父节点
		if ("record".equals(rdlElement.getLocalName()))
			rdlElement = rdlElement.getParent();

		HashMap<String, String> pathMap = pathResolver.getPathMap(ds);
		String regex = pathResolver.getRegex(ds);
		String field = null;
		String sort = rdlElement.getAttributeValue("sort");
		if (sort != null) {
			Element sortNode = parentElement.addElement(new QName("sort", ReportConstants.NS_XSL));
			String data_type = "number";
			String order = "ascending";
			// Sort is a semicolon list of key:value parts; field:amount;order:descending gives a
			// sort on amount's mapped path, data-type number by default, order descending, and
			// unknown parts are ignored.
			String[] sorts = sort.split(";");
			for (int i = 0; i < sorts.length; i++) {
				if (sorts[i].indexOf("field:") == 0) {
					field = sorts[i].substring(6);
					// The field is looked up directly, not rewritten by regex, so it must be a
					// single field name.
					sortNode.addAttribute("select", pathMap.get(field));
				}
				if (sorts[i].indexOf("type:") == 0)
					data_type = sorts[i].substring(5);
				if (sorts[i].indexOf("order:") == 0)
					order = sorts[i].substring(6);
			}

			sortNode.addAttribute("data-type", data_type);
			sortNode.addAttribute("order", order);
		}

		String filter = rdlElement.getAttributeValue("filter");
		// The filter becomes the test of an xsl:if with field names replaced by paths, and later
		// content goes inside it.
		if (filter != null) {
			Element f = parentElement.addElement(new QName("if", ReportConstants.NS_XSL));
			f.addAttribute("test", replaceWithMap(filter, regex, pathMap));
			parentElement = f;
		}

		return parentElement;
	}

	/**
	 * Builds the pre-pass stylesheet, or returns null when no element has a non-empty condition.
	 * Its output keeps the other source datasets as they are and rebuilds the referenced one,
	 * copying each record and appending one element per condition group that holds the label of
	 * the first condition that holds.
	 */
	private static Document createConditionStylesheet(Dataset dataset, Mapping mapping) {
		HashMap<String, ReportElement> rdlElements = collectElements(null, dataset.getContents());
		List<ConditionGroup> groups = new ArrayList<ConditionGroup>();
		Iterator<String> iter = rdlElements.keySet().iterator();
		String dataset_id = null;
		while (iter.hasNext()) {
			String key = iter.next();
			ReportElement element = rdlElements.get(key);
			String id = element.getAttributeValue("ref");
			if (id != null) {
				// The source dataset is the first ref met in the map's iteration order; all
				// condition groups are evaluated against that dataset's paths.
				if (dataset_id == null)
					dataset_id = id;
			}

			String condition = element.getAttributeValue("condition");
			if (condition == null || "".equals(condition))
				continue;

			String names = element.getAttributeValue("display-name");
			// Conditions and display names are parallel comma lists: condition
			// amount<100,amount<1000 with display-name small,medium,large labels records small or
			// medium, and the one extra name, large, becomes the otherwise value; more names than
			// conditions is allowed, fewer is not.
			String[] conditions = condition.split("\\,");
			String[] display_names = names.split("\\,");
			if (conditions.length > display_names.length)
				throw new ReportDataTransformException(String.format("条件分组”%s“的条件个数与显示名个数不匹配", key), null);

			ConditionGroup group = new ConditionGroup();
			group.group = key;
			group.conditions = conditions;
			group.displayNames = display_names;
			groups.add(group);
		}

		if (groups.size() > 0) {
			Document document = DocumentFactory.getInstance().createDocument();
			Element stylesheet = document.addElement(new QName("stylesheet", ReportConstants.NS_XSL));
			stylesheet.add(ReportConstants.NS_XSL);
			stylesheet.add(ReportConstants.NS_RDF);
			stylesheet.add(ReportConstants.NS_XHTML);
			stylesheet.add(ReportConstants.NS_XFORMS);
			stylesheet.add(ReportConstants.NS_XSD);
			stylesheet.add(ReportConstants.NS_XBL);
			stylesheet.add(ReportConstants.NS_EV);
			stylesheet.add(ReportConstants.NS_P);
			stylesheet.add(ReportConstants.NS_XXFORMS);
			stylesheet.add(ReportConstants.NS_OXF);
			stylesheet.add(ReportConstants.NS_F);
			stylesheet.add(ReportConstants.NS_XREPORT);
			stylesheet.add(ReportConstants.NS_RDL);
			stylesheet.add(ReportConstants.NS_CALLAVEL);
			stylesheet.add(ReportConstants.NS_NS);
			stylesheet.addAttribute("version", "2.0");

			Element template = stylesheet.addElement(new QName("template", ReportConstants.NS_XSL));
			template.addAttribute("match", "*");
			Element modelElement = template.addElement(new QName("element", ReportConstants.NS_XSL));
			modelElement.addAttribute("name", "xreport:model");
			Element datasetsElement = modelElement.addElement(new QName("element", ReportConstants.NS_XSL));
			datasetsElement.addAttribute("name", "rdl:datasets");
			Element datasetElement = datasetsElement.addElement(new QName("element", ReportConstants.NS_XSL));
			datasetElement.addAttribute("name", "rdl:dataset");

			PathResolver pathResolver = new PathResolver(mapping);
			String dsId = pathResolver.getDatasetId(dataset_id);
			String dsPath = pathResolver.getDatasetPath(dataset_id);
			Element idElement = datasetElement.addElement(new QName("attribute", ReportConstants.NS_XSL));
			idElement.addAttribute("name", "id");
			Element value = idElement.addElement(new QName("value-of", ReportConstants.NS_XSL));
			value.addAttribute("select", String.format("//rdl:dataset[@id='%s']/@id", dsId));
			// The other datasets are copied as they are.
			datasetsElement.addElement(new QName("copy-of", ReportConstants.NS_XSL)).addAttribute("select", String.format("//rdl:dataset[@id!='%s']", dsId));

			if (groups.size() > 0) {
				Element forEach = datasetElement.addElement(new QName("for-each", ReportConstants.NS_XSL));
				// Rows come from the source dataset at the mapped id and path, while the copy-of
				// above carries every other dataset over whole.
				forEach.addAttribute("select", String.format("//rdl:dataset[@id='%s']/%s", dsId, dsPath));

				// Each record keeps its own name.
				Element recordElement = forEach.addElement(new QName("copy", ReportConstants.NS_XSL));
				Element v = recordElement.addElement(new QName("copy-of", ReportConstants.NS_XSL));
				// Existing attributes and children are copied before the group elements are appended.
				v.addAttribute("select", "@*|node()");

				HashMap<String, String> pathMap = pathResolver.getPathMap(dataset_id);
				String regex = pathResolver.getRegex(dataset_id);

				// Each group becomes an element named after the grouping element, valued by an
				// xsl:choose whose when tests are tried in order.
				for (int i = 0, len = groups.size(); i < len; i++) {
					ConditionGroup g = groups.get(i);
					Element groupElement = recordElement.addElement(new QName("element", ReportConstants.NS_XSL));
					groupElement.addAttribute("name", g.group);
					Element choose = groupElement.addElement(new QName("choose", ReportConstants.NS_XSL));

					for (int j = 0; j < g.conditions.length; j++) {
						String condition = g.conditions[j];
						String display = g.displayNames[j];

						Element when = choose.addElement(new QName("when", ReportConstants.NS_XSL));
						when.addAttribute("test", replaceWithMap(condition, regex, pathMap));
						v = when.addElement(new QName("value-of", ReportConstants.NS_XSL));
						v.addAttribute("select", "'" + display + "'");
					}
					v = choose.addElement(new QName("otherwise", ReportConstants.NS_XSL));
					v = v.addElement(new QName("value-of", ReportConstants.NS_XSL));
					// Without an extra display name, the otherwise branch writes a fixed default
					// label.
					if (g.displayNames.length > g.conditions.length)
						v.addAttribute("select", "'" + g.displayNames[g.displayNames.length - 1] + "'");
					else
						v.addAttribute("select", "'其它'");
				}
			}

			return document;
		} else
			return null;
	}

	/**
	 * One condition group: the grouping element's local name, its split conditions, and display
	 * names with at most one extra for the fallback.
	 */
	private static class ConditionGroup {
		String group;
		String[] conditions;
		String[] displayNames;
	}

	// 数据集定义（Model）
	private static List<Dataset> getDatasets(ReportDocument doc) {
		// Every child of the model except the mapping element is taken as a dataset, so each other
		// child must be a Dataset.
		Model model = doc.getReport().getModel();
		List<Dataset> datasets = new ArrayList<Dataset>();
		ReportElement element;
		for (int i = 0, size = model.getContents().size(); i < size; i++) {
			element = model.getContents().getReportElement(i);
			if (element != model.getMapping())
				datasets.add((Dataset) element);
		}
		return datasets;
	}

	// 获取直接子元素的名称与路径
	private static HashMap<String, String> collectPaths(ReportElement element) {
		// A LinkedHashMap keeps child order, which fixes the order of alternatives in regexes
		// built from it; a repeated local name keeps the last path.
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0, size = element.getContents().size(); i < size; i++) {
			ReportElement child = element.getContents().getReportElement(i);
			map.put(child.getLocalName(), child.getAttributeValue("path"));
		}
		return map;
	}
	
	// 按数据集解析映射信息，并缓存路径表和匹配正则
	private static class PathResolver {
		Mapping mapping;
		/**
		 * Field-path maps per dataset name; callers receive the cached map itself, so it must not
		 * be changed.
		 */
		HashMap<String, HashMap<String, String>> pathMaps = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> regexCache = new HashMap<String, String>();
		PathResolver(Mapping mapping) {
			this.mapping = mapping;
		}
		public String getDatasetId(String ds) {
			return mapping.getDataset(ds).getId();
		}
		public String getDatasetPath(String ds) {
			return mapping.getDataset(ds).getAttributeValue("path");
		}
		public HashMap<String, String> getPathMap(String ds) {
			HashMap<String, String> map = pathMaps.get(ds);
			if (map == null) {
				map = collectPaths(mapping.getDataset(ds));
				pathMaps.put(ds, map);
			}
			return map;
		}
		public String getRegex(String ds) {
			String rval = regexCache.get(ds);
			if (rval == null) {
				rval = buildAlternation(getPathMap(ds));
				regexCache.put(ds, rval);
			}
			return rval;
		}
	}

	/**
	 * Joins map keys into one alternation with word boundaries and escaped dots; keys a.b and c
	 * give \ba\.b\b|\bc\b, so a key matches only as a whole word, never as cost inside costs.
	 */
	private static String buildAlternation(HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : map.keySet()) {
			if (!first)
				sb.append("|");
			else
				first = false;
			sb.append(String.format("\\b%s\\b", key));
		}
		return sb.toString().replaceAll("\\.", "\\\\.");
	}
	
	/**
	 * Flattens the element tree into local name to element; a parent is put before its
	 * descendants, so a descendant with the same name replaces it, and later siblings replace
	 * earlier ones.
	 */
	private static HashMap<String, ReportElement> collectElements(String group, ReportElementList list) {
		HashMap<String, ReportElement> map = new HashMap<String, ReportElement>();
		for (ReportElement element : list) {
			String lname = element.getLocalName();
			if ("record".equals(lname) && group != null && (group + "_name").equals(lname))
				continue;
			HashMap<String, ReportElement> result = collectElements(lname, element.getContents());
			map.put(lname, element);
			map.putAll(result);
		}
		return map;
	}
	
	private static String lookup(String key, HashMap<String, String> map) {
		return map.get(key);
	}

	/**
	 * 转换数据
	 * 
	 * @param document
	 *            报表文档
	 * @param sourceData
	 *            源数据文档
	 * @param dynamicStylesheets
	 *            不为null时收集生成的数据集样式表
	 * @return 报表数据文档
	 */
	public static Document transform(ReportDocument document, Document sourceData, ArrayList<Document> dynamicStylesheets) {
		// Each dataset is handled on its own from the same sourceData: a pre-pass when condition
		// groups exist, then its own data stylesheet.
		List<Dataset> datasets = getDatasets(document);
		Document rdlDocument = DocumentFactory.getInstance().createDocument();
		if (datasets.size() == 0)
			return rdlDocument;

		// 根据模型(model)、样式表文档生成报表数据文件
		Document dsDocument;
		boolean first = true;
		Mapping mapping = document.getReport().getModel().getMapping();

		for (Dataset dataset : datasets) {
			// 应用条件分组预处理样式表
			Document csDocument = createConditionStylesheet(dataset, mapping);
			Document source = sourceData;
			if (csDocument != null)
				source = transformDocument(sourceData, csDocument);
			// 应用产生数据样式表
			dsDocument = createDatasetStylesheet(dataset, mapping);
			if (dsDocument != null) {
				// The collected stylesheet is the generated one, added before dsDocument is
				// replaced by its output.
				if (dynamicStylesheets != null)
					dynamicStylesheets.add(dsDocument);
				dsDocument = transformDocument(source, dsDocument);
				// The first output supplies the rdl:model root; later outputs add the children of
				// their rdl:model, their rdl:dataset element, to that root.
				if (first) {
					rdlDocument.appendContent(dsDocument);
					first = false;
				} else {
					Element model = (Element) rdlDocument.selectSingleNode("/rdl:model");
					model.appendContent((Element) dsDocument.selectSingleNode("/rdl:model"));
				}
			} else
				rdlDocument.appendContent(sourceData);
		}

		return rdlDocument;
	}
}
