/*
 * Holds a static, fill-once lookup table for style attribute names and border-style values, along
 * with dom4j QName constants in the XHTML namespace. init() fills each name map, adds it to a
 * search list, and registers the border value map under every side and diagonal style attribute.
 * getAttributeName and getAttributeValue only read that shared static state. Until init() has run,
 * getAttributeName returns null for every name and getAttributeValue returns its input unchanged,
 * so init() has to be called first.
 */
package com.callavel.report.convertor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Namespace;
import org.dom4j.QName;

public class XHTML {
	/**
	 * Set on the first init() call so that later calls return at once; nothing here clears it, so
	 * the maps are filled only once per loaded class.
	 */
	private static boolean initialized = false;
	/**
	 * Ordered list that getAttributeName searches front to back. Order matters only when a key is
	 * in more than one map: "margin" is in both the margin and page maps, and the margin map,
	 * added first, answers. Every name entry maps to itself, so either map would give the same
	 * result.
	 */
	private static List<Map<String, String>> attributeNameMaps = new ArrayList<Map<String, String>>();
	/**
	 * Keyed by attribute name; each value map translates an incoming value to the output value for
	 * that attribute.
	 */
	private static Map<String, Map<String, String>> attributeValueMaps = new HashMap<String, Map<String, String>>();
	/**
	 * Key of the fallback entry inside a value map, used when the given value has no entry of its
	 * own.
	 */
	private static String defaultValueKey = "_OTHER_";

	/**
	 * Walks the registered maps in the order init() added them and returns the first non-null hit,
	 * or null when no map has the name. Example: "font-size" misses the margin, padding, border
	 * and side maps, then is found in the font map and comes back as "font-size".
	 */
	public static String getAttributeName(String name) {
		for (Map<String, String> m : attributeNameMaps) {
			String value = m.get(name);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Translates a value only for attributes with a registered value map; every other attribute
	 * returns its value unchanged. Examples: ("border-top-style", "Dash") gives "Dashed";
	 * ("border-top-style", "Groove") has no entry and falls back to "Solid"; ("font-size", "12pt")
	 * has no value map and returns "12pt".
	 */
	public static String getAttributeValue(String name, String value) {
		Map<String, String> valueMap = attributeValueMaps.get(name);
		if (valueMap != null) {
			String v = valueMap.get(value);
			// An unlisted value, including null (HashMap accepts a null key), falls back to the
			// map's default entry.
			if (v == null) {
				v = valueMap.get(defaultValueKey);
			}
			// v stays null only if the value map has no default entry; in that case the original
			// value is returned.
			if (v != null) {
				return v;
			}
		}
		return value;

	}

	/**
	 * Must run before the getters give useful results. The flag makes repeat calls no-ops, so no
	 * map gets duplicate list entries.
	 */
	public static void init() {
		if (initialized) {
			return;
		} else {
			initialized = true;
		}
		MARGIN_NAMES_MAPPING.put("margin", "margin");
		MARGIN_NAMES_MAPPING.put("margin-top", "margin-top");
		MARGIN_NAMES_MAPPING.put("margin-right", "margin-right");
		MARGIN_NAMES_MAPPING.put("margin-bottom", "margin-bottom");
		MARGIN_NAMES_MAPPING.put("margin-left", "margin-left");
		MARGIN_NAMES_MAPPING.put("space-before", "space-before");
		MARGIN_NAMES_MAPPING.put("space-after", "space-after");
		MARGIN_NAMES_MAPPING.put("start-indent", "start-indent");
		MARGIN_NAMES_MAPPING.put("end-indent", "end-indent");
		// Adding the filled map to the search list makes its names visible to getAttributeName.
		// The order of these add calls sets lookup precedence.
		attributeNameMaps.add(MARGIN_NAMES_MAPPING);

		PADDING_NAMES_MAPPING.put("padding", "padding");
		PADDING_NAMES_MAPPING.put("padding-top", "padding-top");
		PADDING_NAMES_MAPPING.put("padding-right", "padding-right");
		PADDING_NAMES_MAPPING.put("padding-bottom", "padding-bottom");
		PADDING_NAMES_MAPPING.put("padding-left", "padding-left");
		attributeNameMaps.add(PADDING_NAMES_MAPPING);

		BORDER_NAMES_MAPPING.put("border", "border");
		BORDER_NAMES_MAPPING.put("border-top", "border-top");
		BORDER_NAMES_MAPPING.put("border-bottom", "border-bottom");
		BORDER_NAMES_MAPPING.put("border-left", "border-left");
		BORDER_NAMES_MAPPING.put("border-right", "border-right");
		BORDER_NAMES_MAPPING.put("diagonalLeft", "diagonalLeft");
		BORDER_NAMES_MAPPING.put("diagonalRight", "diagonalRight");
		BORDER_NAMES_MAPPING.put("border-before", "border-before");
		BORDER_NAMES_MAPPING.put("border-after", "border-after");
		BORDER_NAMES_MAPPING.put("border-start", "border-start");
		BORDER_NAMES_MAPPING.put("border-end", "border-end");
		BORDER_NAMES_MAPPING.put("border-collapse", "border-collapse");
		BORDER_NAMES_MAPPING.put("border-spacing", "border-spacing");
		attributeNameMaps.add(BORDER_NAMES_MAPPING);

		BORDER_TOP_NAMES_MAPPING.put("border-top-color", "border-top-color");
		BORDER_TOP_NAMES_MAPPING.put("border-top-width", "border-top-width");
		BORDER_TOP_NAMES_MAPPING.put("border-top-style", "border-top-style");
		attributeNameMaps.add(BORDER_TOP_NAMES_MAPPING);

		BORDER_BOTTOM_NAMES_MAPPING.put("border-bottom-color", "border-bottom-color");
		BORDER_BOTTOM_NAMES_MAPPING.put("border-bottom-width", "border-bottom-width");
		BORDER_BOTTOM_NAMES_MAPPING.put("border-bottom-style", "border-bottom-style");
		attributeNameMaps.add(BORDER_BOTTOM_NAMES_MAPPING);

		BORDER_LEFT_NAMES_MAPPING.put("border-left-color", "border-left-color");
		BORDER_LEFT_NAMES_MAPPING.put("border-left-width", "border-left-width");
		BORDER_LEFT_NAMES_MAPPING.put("border-left-style", "border-left-style");
		attributeNameMaps.add(BORDER_LEFT_NAMES_MAPPING);

		BORDER_RIGHT_NAMES_MAPPING.put("border-right-color", "border-right-color");
		BORDER_RIGHT_NAMES_MAPPING.put("border-right-width", "border-right-width");
		BORDER_RIGHT_NAMES_MAPPING.put("border-right-style", "border-right-style");
		attributeNameMaps.add(BORDER_RIGHT_NAMES_MAPPING);

		DIAGONALLEFT_NAMES_MAPPING.put("diagonalLeft-color", "diagonalLeft-color");
		DIAGONALLEFT_NAMES_MAPPING.put("diagonalLeft-width", "diagonalLeft-width");
		DIAGONALLEFT_NAMES_MAPPING.put("diagonalLeft-style", "diagonalLeft-style");
		attributeNameMaps.add(DIAGONALLEFT_NAMES_MAPPING);

		DIAGONALRIGHT_NAMES_MAPPING.put("diagonalRight-color", "diagonalRight-color");
		DIAGONALRIGHT_NAMES_MAPPING.put("diagonalRight-width", "diagonalRight-width");
		DIAGONALRIGHT_NAMES_MAPPING.put("diagonalRight-style", "diagonalRight-style");
		attributeNameMaps.add(DIAGONALRIGHT_NAMES_MAPPING);

		// Plain "color" lives here with the font names, so getAttributeName finds it through the
		// font map.
		FONT_NAMES_MAPPING.put("color", "color");
		FONT_NAMES_MAPPING.put("font-family", "font-family");
		FONT_NAMES_MAPPING.put("font-size", "font-size");
		FONT_NAMES_MAPPING.put("font-weight", "font-weight");
		FONT_NAMES_MAPPING.put("font-style", "font-style");
		FONT_NAMES_MAPPING.put("font-stretch", "font-stretch");
		FONT_NAMES_MAPPING.put("font-variant", "font-variant");
		FONT_NAMES_MAPPING.put("font-size-adjust", "font-size-adjust");
		attributeNameMaps.add(FONT_NAMES_MAPPING);

		BACKGROUND_NAMES_MAPPING.put("background-color", "background-color");
		BACKGROUND_NAMES_MAPPING.put("background-image", "background-image");
		BACKGROUND_NAMES_MAPPING.put("background-repeat", "background-repeat");
		BACKGROUND_NAMES_MAPPING.put("background-position-horizontal", "background-position-horizontal");
		BACKGROUND_NAMES_MAPPING.put("background-position-vertical", "background-position-vertical");
		BACKGROUND_NAMES_MAPPING.put("background-attachment", "background-attachment");
		attributeNameMaps.add(BACKGROUND_NAMES_MAPPING);

		// Box map also carries text alignment, whitespace and overflow names; the three cell
		// attribute names listed further down are all keys here.
		BOX_NAMES_MAPPING.put("width", "width");
		BOX_NAMES_MAPPING.put("height", "height");
		BOX_NAMES_MAPPING.put("left", "left");
		BOX_NAMES_MAPPING.put("top", "top");
		BOX_NAMES_MAPPING.put("right", "right");
		BOX_NAMES_MAPPING.put("bottom", "bottom");
		BOX_NAMES_MAPPING.put("z-index", "z-index");
		BOX_NAMES_MAPPING.put("text-align", "text-align");
		BOX_NAMES_MAPPING.put("vertical-align", "vertical-align");
		BOX_NAMES_MAPPING.put("position", "position");
		BOX_NAMES_MAPPING.put("visibility", "visibility");
		BOX_NAMES_MAPPING.put("line-height", "line-height");
		BOX_NAMES_MAPPING.put("score-spaces", "score-spaces");
		BOX_NAMES_MAPPING.put("space-treatment", "space-treatment");
		BOX_NAMES_MAPPING.put("text-indent", "text-indent");
		BOX_NAMES_MAPPING.put("text-decoration", "text-decoration");
		BOX_NAMES_MAPPING.put("text-shadow", "text-shadow");
		BOX_NAMES_MAPPING.put("white-space", "white-space");
		BOX_NAMES_MAPPING.put("white-space-collapse", "white-space-collapse");
		BOX_NAMES_MAPPING.put("wrap-option", "wrap-option");
		BOX_NAMES_MAPPING.put("overflow", "overflow");

		attributeNameMaps.add(BOX_NAMES_MAPPING);

		// Repeats the margin keys already in the margin map, which is searched first. Through this
		// map, lookups reach only page-width and page-height.
		PAGE_NAMES_MAPPING.put("margin", "margin");
		PAGE_NAMES_MAPPING.put("margin-top", "margin-top");
		PAGE_NAMES_MAPPING.put("margin-right", "margin-right");
		PAGE_NAMES_MAPPING.put("margin-bottom", "margin-bottom");
		PAGE_NAMES_MAPPING.put("margin-left", "margin-left");
		PAGE_NAMES_MAPPING.put("page-width", "page-width");
		PAGE_NAMES_MAPPING.put("page-height", "page-height");
		attributeNameMaps.add(PAGE_NAMES_MAPPING);

		// Translates the source border-style names into output style names; "Double" maps to
		// itself.
		BORDER_VALUES_MAPPING.put("Continuous", "Solid");
		BORDER_VALUES_MAPPING.put("Dash", "Dashed");
		BORDER_VALUES_MAPPING.put("Dot", "Dotted");
		BORDER_VALUES_MAPPING.put("DashDot", "Dot-Dash");
		BORDER_VALUES_MAPPING.put("DashDotDot", "Dot-Dot-Dash");
		BORDER_VALUES_MAPPING.put("SlantDashDot", "Dot-Dash-Slanted");
		BORDER_VALUES_MAPPING.put("Double", "Double");
		// Fallback for any border style value not listed above, so unknown styles become "Solid".
		BORDER_VALUES_MAPPING.put(defaultValueKey, "Solid");


		// One shared map instance serves all six style attributes, so changing one entry changes
		// the translation for every side and diagonal. The width and color attributes get no value
		// map and pass through unchanged.
		attributeValueMaps.put("border-top-style", BORDER_VALUES_MAPPING);
		attributeValueMaps.put("border-bottom-style", BORDER_VALUES_MAPPING);
		attributeValueMaps.put("border-left-style", BORDER_VALUES_MAPPING);
		attributeValueMaps.put("border-right-style", BORDER_VALUES_MAPPING);
		attributeValueMaps.put("diagonalLeft-style", BORDER_VALUES_MAPPING);
		attributeValueMaps.put("diagonalRight-style", BORDER_VALUES_MAPPING);
	}

	// namespace URI
	public static final String URL_XHTML = "http://www.w3.org/1999/xhtml";

	// namespace: XHTML
	public static final Namespace NS_XHTML = new Namespace("xhtml", URL_XHTML);

	// XHTML所有元素

	public static final QName XHTML_ROOT = new QName("root", NS_XHTML);

	/**
	 * Element names for page layout, all built in NS_XHTML with the "xhtml" prefix and the
	 * URL_XHTML namespace URI.
	 */
	public static final QName XHTML_LAYOUT_MASTER_SET = new QName("layout-master-set", NS_XHTML);
	public static final QName XHTML_SIMPLE_PAGE_MASTER = new QName("simple-page-master", NS_XHTML);
	public static final QName XHTML_REGION_BODY = new QName("region-body", NS_XHTML);
	public static final QName XHTML_REGION_START = new QName("region-start", NS_XHTML);
	public static final QName XHTML_REGION_END = new QName("region-end", NS_XHTML);
	public static final QName XHTML_REGION_BEFORE = new QName("region-before", NS_XHTML);
	public static final QName XHTML_REGION_AFTER = new QName("region-after", NS_XHTML);
	public static final QName XHTML_PAGE_SEQUENCE = new QName("page-sequence", NS_XHTML);

	// 页循环
	public static final QName XHTML_PAGE_SEQUENCE_MASTER = new QName("page-sequence-master", NS_XHTML);
	/**
	 * Constructed like the other element constants; the wrapped argument is still NS_XHTML.
	 */
	public static final QName XHTML_REPEATABLE_PAGE_MASTER_ALTERNATIVES = new QName("repeatable-page-master-alternatives",
			NS_XHTML);
	public static final QName XHTML_CONDITIONAL_PAGE_MASTER_REFERENCE = new QName("conditional-page-master-reference",
			NS_XHTML);

	public static final QName XHTML_FLOW = new QName("flow", NS_XHTML);

	// 样式
	public static final QName XHTML_STYLE = new QName("style", NS_XHTML);

	// 基础元素
	public static final QName XHTML_TABLE = new QName("table", NS_XHTML);
	/**
	 * Local names follow HTML tag names, which differ from the constant names: column is "col",
	 * header "th", footer "tfoot", block "div".
	 */
	public static final QName XHTML_TABLE_COLUMN = new QName("col", NS_XHTML);
	public static final QName XHTML_TABLE_BODY = new QName("tbody", NS_XHTML);
	public static final QName XHTML_TABLE_HEADER = new QName("th", NS_XHTML);
	public static final QName XHTML_TABLE_FOOTER = new QName("tfoot", NS_XHTML);
	public static final QName XHTML_TABLE_ROW = new QName("tr", NS_XHTML);
	public static final QName XHTML_TABLE_CELL = new QName("td", NS_XHTML);
	public static final QName XHTML_BLOCK = new QName("div", NS_XHTML);

	/**
	 * Inline formatting elements with local names "b", "i" and "u".
	 */
	public static final QName XHTML_BOLD = new QName("b", NS_XHTML);
	public static final QName XHTML_ITALIC = new QName("i", NS_XHTML);
	public static final QName XHTML_UNDEDRLINE = new QName("u", NS_XHTML);

	public static final QName XHTML_IMAGE = new QName("img", NS_XHTML);

	// CELL的公共属性
	public static final String CELL_COMMON_ATTRIBUTE[] = { "text-align", "vertical-align", "text-indent" };

	/**
	 * Public and mutable; empty until init() fills it. getAttributeName searches the same
	 * instance, so entries added elsewhere after init() are seen by later lookups.
	 */
	public static Map<String, String> MARGIN_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> PADDING_NAMES_MAPPING = new HashMap<String, String>();

	public static Map<String, String> BORDER_NAMES_MAPPING = new HashMap<String, String>();

	/**
	 * Per-side and per-diagonal maps hold the color, width and style longhand names; each is
	 * searched after the general border map.
	 */
	public static Map<String, String> BORDER_TOP_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> BORDER_BOTTOM_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> BORDER_LEFT_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> BORDER_RIGHT_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> DIAGONALLEFT_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> DIAGONALRIGHT_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> FONT_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> BACKGROUND_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> BOX_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> PAGE_NAMES_MAPPING = new HashMap<String, String>();

	/**
	 * Value map, not a name map: it is never put in the search list and is reached only through
	 * attributeValueMaps.
	 */
	public static Map<String, String> BORDER_VALUES_MAPPING = new HashMap<String, String>();
}
