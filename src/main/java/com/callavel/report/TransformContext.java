/*
 * Holds the per-render state for turning a report into output. It binds the report's model, layout
 * and contents to a dom4j data document, and picks a convertor from the render format. The
 * constructor wraps the data document for Saxon XPath and calls loadDatasets to map each dataset
 * id to the element that XPath runs against. After that, selectNodes, selectNode and
 * evaluateString route every expression through resolveElement, compileXPath and wrapElement.
 * Compiled expressions, node wrappers and regex matchers are cached for the life of the context,
 * and a string-keyed attribute map carries other values between callers.
 */
package com.callavel.report;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom4j.DOM4JObjectModel;
import net.sf.saxon.dom4j.DocumentWrapper;
import net.sf.saxon.om.ExternalObjectModel;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.xpath.XPathEvaluator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.AbstractElement;

class TransformContext {

	static Logger logger = Logger.getLogger(TransformContext.class);

	private Model model;

	private String layout;

	private List<Element> elements;

	private ReportElementList contents;

	/**
	 * 当前的数据集
	 */
	private String datasetId = null;

	/**
	 * The first top-level dataset element of the data document; it becomes the context only while
	 * datasetId is still null.
	 */
	private Element defaultDataset = null;

	/**
	 * Maps a dataset id to the element XPath is evaluated against; loadDatasets fills it from the
	 * model first, then replaces entries with matching elements from the data document.
	 */
	private HashMap<String, Element> datasets = new HashMap<String, Element>();

	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	private DocumentWrapper documentWrapper;

	private XPathEvaluator xpathEvaluator;

	private Convertor convertor;

	/**
	 * Each cache keeps entries until the context is discarded; expressions are keyed by the raw
	 * XPath text, before any dataset prefix is stripped.
	 */
	private HashMap<Element, NodeInfo> nodeInfoCache = new HashMap<Element, NodeInfo>();

	private HashMap<String, XPathExpression> expressionCache = new HashMap<String, XPathExpression>();

	/**
	 * Holds one matcher per pattern and per input string; it is filled lazily by getMatcher.
	 */
	public HashMap<Pattern, HashMap<String, Matcher>> matcherCache = new HashMap<Pattern, HashMap<String, Matcher>>();

	private void loadDatasets() {
		// The first pass registers the data of each model dataset by id, and the first id seen
		// becomes the current dataset.
		for (ReportElement e : model.getContents()) {
			if (!e.getLocalName().equalsIgnoreCase("dataset")) {
				continue;
			}
			Dataset d = (Dataset) e;
			datasets.put(d.getId(), d.getData().asDom4jElement());
			if (datasetId == null) {
				datasetId = d.getId();
			}
		}
		// The second pass scans the data root's direct children. Where a dataset element's id is
		// already registered, its first child element replaces the model data, so ids unknown to
		// the model are ignored.
		for (int i = 0; i < elements.size(); i++) {
			Element e = elements.get(i);
			if ("dataset".equals(e.getName())) {
				if (defaultDataset == null) {
					defaultDataset = e;
				}
				String id = e.attributeValue("id");
				if (id != null && datasets.containsKey(id)) {
					datasets.put(id, (Element) e.elementIterator().next());
				}
			}
		}

	}

	private XPathExpression compileXPath(String xpath) throws XPathExpressionException {
		XPathExpression x = expressionCache.get(xpath);
		if (x == null) {
			// A leading dataset('name') prefix is replaced by ".", so for example
			// dataset('sales')/row/amount compiles as ./row/amount and runs relative to the
			// element that resolveElement picked.
			x = xpathEvaluator.compile(xpath.replaceAll("^dataset\\('\\w+'\\)", "."));
			expressionCache.put(xpath, x);
		}
		return x;
	}

	private NodeInfo wrapElement(Element e) {
		NodeInfo wrapper = nodeInfoCache.get(e);
		// Wrapping is done once per element, and later lookups reuse the same NodeInfo.
		if (wrapper == null) {
			wrapper = documentWrapper.wrap(e);
			nodeInfoCache.put(e, wrapper);
		}
		return wrapper;
	}

	/**
	 * 排除无效的DOM对象<br>
	 * 将非DOM4JObjectModel模型的外部对象模型都剔除
	 * 
	 * @param configuration
	 */
	@SuppressWarnings("rawtypes")
	private void stripNonDom4jModels(Configuration configuration) {
		List ems = configuration.getExternalObjectModels();
		// The loop walks backwards, so that removing an entry does not shift the indices still to
		// be visited.
		for (int i = ems.size() - 1; i >= 0; i--) {
			if (!(((ExternalObjectModel) ems.get(i)) instanceof DOM4JObjectModel)) {
				ems.remove(i);
			}
		}
	}

	/**
	 * The render format picks the convertor; the current dataset comes from
	 * loadDatasets. XPath methods need a data document with a root element.
	 */
	public TransformContext(ReportDocument reportDocument, Document data, String renderFormat) {

		this.model = reportDocument.getReport().getModel();
		this.layout = reportDocument.getReport().getLayoutSet().getLayout();
		this.contents = reportDocument.getReport().getContents();
		// Without a root element, the wrapper, the evaluator, the element list and the datasets
		// all stay unset; the convertor is still created.
		if (data.getRootElement() != null) {
			this.elements = data.getRootElement().elements();
			Configuration configuration = new Configuration();
			stripNonDom4jModels(configuration);
			this.documentWrapper = new DocumentWrapper(data, null, configuration);
			this.xpathEvaluator = new XPathEvaluator(configuration);
			loadDatasets();
		}
		this.convertor = ConvertorManager.getInstance().CreateConvertor(renderFormat);
	}

	public Convertor getConvertor() {
		return convertor;
	}

	/**
	 * Picks the element an expression runs against. A null context falls back to the current
	 * dataset, or to defaultDataset if there is none, and a dataset('id') prefix overrides any
	 * context.
	 */
	public Element resolveElement(String xpath, Element contextElement) {
		if (contextElement == null) {
			if (datasetId == null) {
				contextElement = defaultDataset;
			} else {
				contextElement = datasets.get(datasetId);
			}
		}
		if (xpath.startsWith("dataset('")) {
			// For dataset('sales')/row, nid is "sales" and that entry is returned; an id that was
			// never registered yields null.
			String nid = xpath.replaceAll("^dataset\\('(\\w+)'\\)[\\S\\s]*$", "$1");
			if (nid != null && !"".equals(nid)) {
				return datasets.get(nid);
			} else {
				return contextElement;
			}
		}
		return contextElement;
	}

	public Element getDefaultDataset() {
		if (datasetId == null)
			return defaultDataset;
		else
			return datasets.get(datasetId);
	}

	@SuppressWarnings("unchecked")
	public List<Node> selectNodes(String xpath, Element contextElement) {
		contextElement = resolveElement(xpath, contextElement);
		try {
			// The node-set result is cast to a raw list, and any failure is rethrown as an
			// unchecked exception that names the XPath.
			return (List) compileXPath(xpath).evaluate(wrapElement(contextElement), XPathConstants.NODESET);
		} catch (Exception e) {
			throw new RuntimeException(String.format("选择节点失败，xpath：%s", xpath), e);
		}

	}

	public Node selectNode(String xpath, Element contextElement) {
		// This returns only the first node in document order, or null when nothing matches.
		List<Node> nodes = selectNodes(xpath, contextElement);
		if (nodes == null || nodes.isEmpty()) {
			return null;
		} else {
			return nodes.get(0);
		}
	}

	public Object evaluateString(String xpath, Element contextElement) {
		Object v = null;
		contextElement = resolveElement(xpath, contextElement);
		try {
			v = compileXPath(xpath).evaluate(wrapElement(contextElement), XPathConstants.STRING);
			if (v instanceof AbstractElement) {
				return ((AbstractElement) v).getText();
			} else {
				return v;
			}
		} catch (XPathExpressionException e) {
			// A division-by-zero failure returns null instead of throwing, which lets
			// evaluateOrDefault substitute its default.
			if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("by zero")) {
				return null;// 除零异常直接使用默认值
			} else {
				throw new RuntimeException(String.format("计算表达式失败，xpath：%s", xpath), e);
			}
		}
	}

	public Object evaluateOrDefault(String xpath, Element contextElement, String defaultValue) {
		Object v = evaluateString(xpath, contextElement);
		// The default is used only for a null result; an empty string from a successful evaluation
		// is returned as is.
		return v == null ? defaultValue : v;
	}

	public Matcher getMatcher(Pattern pattern, String ref) {
		// A cached matcher is handed out again for the same pattern and input, so the caller must
		// finish with it before the next call with that pair.
		HashMap<String, Matcher> map = matcherCache.get(pattern);
		Matcher m = null;
		if (map == null) {
			m = pattern.matcher(ref);
			HashMap<String, Matcher> t = new HashMap<String, Matcher>();
			t.put(ref, m);
			matcherCache.put(pattern, t);
		} else {
			m = map.get(ref);
			if (m == null) {
				m = pattern.matcher(ref);
				map.put(ref, m);
			} else {
				// Resetting clears state from earlier find or match calls, so the search starts
				// again at the beginning of the input.
				m.reset();// 每次使用前重置Matcher
			}
		}
		return m;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object removeAttribute(String name) {
		return attributes.remove(name);
	}

	public String getLayout() {
		return layout;
	}

	public ReportElementList getContents() {
		return contents;
	}

	public HashMap<String, Element> getDatasets() {
		return datasets;
	}

	public class PageOptions {
		public int colCount;
		public String Orientation;
	}
}
