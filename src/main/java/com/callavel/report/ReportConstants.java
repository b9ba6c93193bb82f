/*
 * Shared constants: namespace URIs with dom4j Namespace objects that bind prefixes to them, a
 * default value, regular expressions and compiled patterns for statistic functions, cell and
 * repeat references, group and select keywords and number-format tokens, statistic codes with
 * their keywords, and a default number format.
 */
package com.callavel.report;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.dom4j.Namespace;

/**
 * As interface fields these are implicitly public static final, and implementing classes can use
 * them without qualification.
 */
public interface ReportConstants {

	// 命名空间URL常量
	static final public String URL_XSL = "http://www.w3.org/1999/XSL/Transform";

	static final public String URL_XSLFO = "http://www.w3.org/1999/XSL/Format";

	static final public String URL_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	static final public String URL_XHTML = "http://www.w3.org/1999/xhtml";

	static final public String URL_XFORMS = "http://www.w3.org/2002/xforms";

	static final public String URL_XSD = "http://www.w3.org/2001/XMLSchema";

	static final public String URL_XBL = "http://www.w3.org/ns/xbl";

	static final public String URL_XMLSI = "http://www.w3.org/2001/XMLSchema-instance";

	static final public String URL_EV = "http://www.w3.org/2001/xml-events";

	static final public String URL_P = "http://www.orbeon.com/oxf/pipeline";

	static final public String URL_XXFORMS = "http://orbeon.org/oxf/xml/xforms";

	static final public String URL_OXF = "http://www.orbeon.com/oxf/processors";
	
	static final public String URL_F = "http://orbeon.org/oxf/xml/formatting";

	static final public String URL_XREPORT = "http://www.callavel.com/x5/xreport";

	/**
	 * The namespace that Repeat and Report check in addElement; ReportElement.URL_RDL holds the
	 * same string.
	 */
	static final public String URL_RDL = "http://www.callavel.com/RDL";

	/**
	 * URL_CALLAVEL and URL_NS are the same URI; NS_CALLAVEL and NS_NS bind the prefixes "callavel" and
	 * "ns" to it.
	 */
	static final public String URL_CALLAVEL= "http://www.callavel.com/x5#";
	
	static final public String URL_NS = "http://www.callavel.com/x5#";
	
	
	static final public Namespace NS_XSL = new Namespace("xsl",
			ReportConstants.URL_XSL);

	static final public Namespace NS_RDF = new Namespace("rdf",
			ReportConstants.URL_RDF);

	static final public Namespace NS_XHTML = new Namespace("xhtml",
			ReportConstants.URL_XHTML);

	static final public Namespace NS_XFORMS = new Namespace("xforms",
			ReportConstants.URL_XFORMS);
	
	static final public Namespace NS_XSD = new Namespace("xsd", ReportConstants.URL_XSD);

	static final public Namespace NS_XBL = new Namespace("xbl", ReportConstants.URL_XBL);
	
	static final public Namespace NS_XMLSI = new Namespace("xsi", ReportConstants.URL_XMLSI);
	
	static final public Namespace NS_EV = new Namespace("ev", ReportConstants.URL_EV);

	static final public Namespace NS_P = new Namespace("p", ReportConstants.URL_P);

	static final public Namespace NS_XXFORMS = new Namespace("xxforms", ReportConstants.URL_XXFORMS);
	
	static final public Namespace NS_OXF = new Namespace("oxf", ReportConstants.URL_OXF);
	
	static final public Namespace NS_F = new Namespace("f", URL_F);
	
	
	static final public Namespace NS_XREPORT = new Namespace("xreport",
			ReportConstants.URL_XREPORT);

	static final public Namespace NS_RDL = new Namespace("rdl",
			ReportConstants.URL_RDL);

	static final public Namespace NS_CALLAVEL = new Namespace("callavel",
			ReportConstants.URL_CALLAVEL);
	
	static final public Namespace NS_NS = new Namespace("ns",
			ReportConstants.URL_NS);//定义一个公共Namespace
	// 默认值
	static final public String DEFAULT_VALUE = "";
	
	//~统计正则表达式（关键字，完整）
	static final public String REGEXPR_STAT_KEYWORD = 
			"sum\\(()|" +"avg\\(()|"+"count\\(()|"+"max\\(()|"+"min\\(()";
	/**
	 * The greedy (.*) runs to the last closing parenthesis, so sum(a)+max(b) matches whole with
	 * group 1 set to a)+max(b.
	 */
	static final public String REGEXPR_STAT_FULL = 
			"sum\\((.*)\\)|" +"avg\\((.*)\\)|"+"count\\((.*)\\)|"+"max\\((.*)\\)|"+"min\\((.*)\\)";
	/**
	 * Matches a statistic over one cell reference with an optional ,TRUE. For example,
	 * sum($R2C3,TRUE) gives $R2C3 and ,TRUE. Each alternative has its own two groups: sum uses
	 * groups 1 and 2, avg 3 and 4, and so on.
	 */
	static final public String REGEXPR_STAT_CELL = 
			"sum\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|" +
			"avg\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|"+
			"count\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|"+
			"max\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)|"+
			"min\\((\\$R\\d{1,3}C\\d{1,5})(\\,TRUE)?\\)";
	//~静态行列正则表达式
	static final public String REGEXPR_CELL = "\\$R\\d{1,3}C\\d{1,5}";
	//~动态行列正则表达式
	static final public String REGEXPR_REPEAT = "PR\\d{1,3}C\\d{1,5}";//PR数字C数字
	//~分组、层次正则表示、选择正则表示
	static final public String REGEXPR_GROUP = "^[a-zA-Z_]\\w+\\.\\bgroup\\b|^\\bgroup\\b|" +
												"^[a-zA-Z_]\\w+\\.\\bgroupv\\b|^\\bgroupv\\b";//dataSet.group|group|dataSet.groupv|groupv
	/**
	 * The dataset-qualified form needs a name of at least two characters, because [a-zA-Z_]\w+
	 * takes one plus one or more, so a.grouph does not match.
	 */
	static final public String REGEXPR_GROUPH = "^[a-zA-Z_]\\w+\\.\\bgrouph\\b|^\\bgrouph\\b";//DataSet.grouph|grouph
	/**
	 * The word boundaries keep select from matching the start of selectv or selecth; selectv
	 * matches through its own alternative.
	 */
	static final public String REGEXPR_SELECT = "^[a-zA-Z_]\\w+\\.\\bselect\\b|^\\bselect\\b|" +
											 	"^[a-zA-Z_]\\w+\\.\\bselectv\\b|^\\bselectv\\b";//DataSet.select(XXX)|select|DataSet.selectv|selectv
	/**
	 * Anchored at the start like the other keyword patterns, so only a leading selecth or
	 * name.selecth matches.
	 */
	static final public String REGEXPR_SELECTH = "^[a-zA-Z_]\\w+\\.\\bselecth\\b|^\\bselecth\\b";//DataSet.selecth(XXX)|selecth

	/**
	 * Captures the first argument inside parentheses when a comma or a closing parenthesis
	 * follows. For example, sum( orders.amount ) gives group 2 orders.amount, and f(a.b, c) gives
	 * group 1 a.b.
	 */
	static final public String REGEXPR_REPEAT_FIELD = "\\([ ]*(\\w+\\.?\\w+)[ ]*\\,|\\([ ]*(\\w+\\.?\\w+)[ ]*\\)";
	/**
	 * Captures the word before a dot, such as orders in orders.amount.
	 */
	static final public String REGEXPR_DATASET = "(\\b\\w+\\b)\\.";//数据集
	/**
	 * Matches a bracketed token that starts with [$, has no hyphen or ] before a hyphen, then
	 * digits or capital letters and ]. An example is [$abc-1A].
	 */
	static final public Pattern PN_SPECIAL_GROUP = Pattern.compile("(\\[\\$[^-\\]]*-[0-9A-Z]+\\])");	
	/**
	 * Case-insensitive, so it matches AM/PM as a whole and also any lone a or p.
	 */
	static final public Pattern PN_AMPM = Pattern.compile("((A|P)[M/P]*)",Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a run of three or more d characters, in either case.
	 */
	static final public Pattern PN_DAYS_AS_TEXT = Pattern.compile("([d]{3,})", Pattern.CASE_INSENSITIVE);
	static final public Pattern PN_CELL = Pattern.compile(REGEXPR_CELL);
	static final public Pattern PN_SUMMARY = Pattern.compile(REGEXPR_STAT_CELL);
	//~加的变量的表达式
	static final public Pattern PN_VARIABLE = Pattern.compile("\\$(\\w)+");
	//~动态行列
	static final public Pattern PN_REPEAT = Pattern.compile(REGEXPR_REPEAT);
	//~统计的几个关键字
	static final public int STAT_SUM = 1;
	/**
	 * The statistic codes are odd numbers; (code + 1) / 2 gives the matching index in
	 * STAT_KEYWORD, so STAT_COUNT 5 maps to index 3, count.
	 */
	static final public int STAT_AVG = 3;
	static final public int STAT_COUNT = 5;
	static final public int STAT_MAX = 7;
	static final public int STAT_MIN = 9;
	static final public String[] STAT_KEYWORD = {"","sum","avg","count","max","min"};
	//~数字默认格式
	static final public DecimalFormat FMT_DEF_NUMBER = new DecimalFormat("#.#####");
}
