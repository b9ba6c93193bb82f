/*
 * Holds shared static lookup tables that turn spreadsheet-style XML attribute names and values
 * into Apache POI style and cell-type codes. init() fills every table once and registers them in
 * three lookup structures; until it runs, getAttributeName returns null and the two value lookups
 * return 0. getAttributeName scans the registered name maps in registration order and returns the
 * first hit. getAttributeValue and getTypeAttributeValue first pick a table by attribute name,
 * then try the value, then the "_OTHER_" fallback entry, and finally return 0.
 */
package com.callavel.report.convertor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * xml文档转换公用类
 * 
 */
public class Excel {
	/**
	 * Guards init() so the tables are filled and the name maps appended only once; a second fill
	 * would add each map to attributeNameMaps again.
	 */
	private static boolean initialized = false;
	/**
	 * Name maps in the order init() adds them; getAttributeName stops at the first map holding the
	 * key, so this order decides which entry answers for a name such as "margin" that occurs in
	 * more than one map.
	 */
	private static List<Map<String, String>> attributeNameMaps = new ArrayList<Map<String, String>>();
	/**
	 * Value tables keyed by attribute name; after init() the keys are "Alignment", "VAlignment"
	 * and "Border".
	 */
	private static Map<String, Map<String, Short>> attributeValueMaps = new HashMap<String, Map<String, Short>>();
	/**
	 * Cell-type tables keyed by attribute name; init() registers only "Type".
	 */
	private static Map<String, Map<String, Integer>> typeValueMaps = new HashMap<String, Map<String, Integer>>();
	/**
	 * Key of the fallback entry used when a value has no entry of its own; only ALIGNMENT and
	 * BORDER_VALUES_MAPPING contain it.
	 */
	private static String defaultKey = "_OTHER_";

	// Excel文档结构
	public static final String EXCEL_ROOT = "Workbook";
	public static final String EXCEL_SIMPLE_PAGE_MASTER = "simple-page-master";
	public static final String EXCEL_REGION_BODY = "region-body";
	public static final String EXCEL_REGION_START = "region-start";
	public static final String EXCEL_REGION_END = "region-end";
	public static final String EXCEL_REGION_BEFORE = "region-before";
	public static final String EXCEL_REGION_AFTER = "region-after";
	public static final String EXCEL_WORKSHEET = "Worksheet";
	public static final String EXCEL_PAGE_SEQUENCE_MASTER = "page-sequence-master";
	public static final String EXCEL_REPEATABLE_PAGE_MASTER_ALTERNATIVES = "repeatable-page-master-alternatives";
	public static final String EXCEL_CONDITIONAL_PAGE_MASTER_REFERENCE = "conditional-page-master-reference";
	public static final String EXCEL_FLOW = "flow";
	public static final String EXCEL_STYLES = "Styles";
	public static final String EXCEL_STYLE = "Style";
	public static final String EXCEL_TABLE = "Table";
	public static final String EXCEL_TABLE_COLUMN = "Column";
	public static final String EXCEL_TABLE_ROW = "Row";
	public static final String EXCEL_TABLE_CELL = "Cell";
	public static final String EXCEL_Data = "Data";

	public static final String[] CELL_COMMON_ATTRIBUTE = new String[] {
			"text-align", "vertical-align", "vertical-text", "wrap-text",
			"colspan", "rowspan", "text-indent" };
	/**
	 * Each name map maps an attribute name to the identical string, so getAttributeName acts as a
	 * membership test that returns the name itself or null.
	 */
	public static Map<String, String> MARGIN_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> PADDING_NAMES_MAPPING = new HashMap<String, String>();
	public static Map<String, String> BORDER_NAMES_MAPPING = new HashMap<String, String>();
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
	 * Translates border style names such as "Continuous" into "Solid"; no lookup method here
	 * consults it, so a caller reads it directly and must ask for the "_OTHER_" entry itself.
	 */
	public static Map<String, String> BORDER_VALUES_MAPPING = new HashMap<String, String>();
	public static Map<String, Short> ALIGNMENT = new HashMap<String, Short>();
	public static Map<String, Short> VALIGNMENT = new HashMap<String, Short>();
	public static Map<String, Short> BORDER = new HashMap<String, Short>();
	public static Map<String, Integer> TYPE = new HashMap<String, Integer>();

	/**
	 * Returns the name unchanged when any registered name map contains it, otherwise null; for
	 * example "font-size" is found in the font map while "font" gives null. Before init() the list
	 * is empty, so every call gives null.
	 */
	public static String getAttributeName(String name) {
		for (Map<String, String> attributeNameMap : attributeNameMaps) {
			String result = attributeNameMap.get(name);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * Examples after init(): ("Alignment", "Left") gives ALIGN_LEFT, ("Alignment", "Foo") gives
	 * ALIGN_CENTER_SELECTION through the fallback, ("Border", "4") gives 0 because that table has
	 * no fallback, and an unregistered name such as "Font" also gives 0. A null value finds no
	 * entry and so goes on to the fallback.
	 */
	public static Short getAttributeValue(String name, String value) {
		Map<String, Short> map = attributeValueMaps.get(name);
		if (map != null) {
			Short result = map.get(value);
			if (result == null)
				result = map.get(defaultKey);
			if (result != null)
				return result;
			else
				return 0;
		}
		return 0;
	}

	/**
	 * Same lookup order as getAttributeValue over the type tables. TYPE has no "_OTHER_" entry, so
	 * an unknown type such as "Date" yields 0, which is POI's CELL_TYPE_NUMERIC code, the same
	 * result as "Number".
	 */
	public static Integer getTypeAttributeValue(String name, String value) {
		Map<String, Integer> map = typeValueMaps.get(name);
		if (map != null) {
			Integer result = map.get(value);
			if (result == null)
				result = map.get(defaultKey);
			if (result != null)
				return result;
			else
				return 0;
		}
		return 0;
	}

	/**
	 * Must run before any lookup; later calls return at once, so no map is registered twice.
	 */
	public static void init() {
		if (!initialized) {
			initialized = true;
			
			MARGIN_NAMES_MAPPING.put("margin", "margin");
			MARGIN_NAMES_MAPPING.put("margin-top", "margin-top");
			MARGIN_NAMES_MAPPING.put("margin-right", "margin-right");
			MARGIN_NAMES_MAPPING.put("margin-bottom", "margin-bottom");
			MARGIN_NAMES_MAPPING.put("margin-left", "margin-left");
			MARGIN_NAMES_MAPPING.put("space-before", "space-before");
			MARGIN_NAMES_MAPPING.put("space-after", "space-after");
			MARGIN_NAMES_MAPPING.put("start-indent", "start-indent");
			MARGIN_NAMES_MAPPING.put("end-indent", "end-indent");
			// The order of these add calls sets the precedence getAttributeName uses.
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
			// The diagonal names keep their camel-case spelling and lookups are case-sensitive, so
			// "diagonal-left" is not found.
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

			BOX_NAMES_MAPPING.put("width", "width");
			BOX_NAMES_MAPPING.put("height", "height");
			BOX_NAMES_MAPPING.put("left", "left");
			BOX_NAMES_MAPPING.put("top", "top");
			BOX_NAMES_MAPPING.put("right", "right");
			BOX_NAMES_MAPPING.put("bottom", "bottom");
			BOX_NAMES_MAPPING.put("z-index", "z-index");
			// These alignment and text entries are the same names listed in CELL_COMMON_ATTRIBUTE,
			// apart from colspan and rowspan, which no name map contains.
			BOX_NAMES_MAPPING.put("text-align", "text-align");
			BOX_NAMES_MAPPING.put("vertical-align", "vertical-align");
			BOX_NAMES_MAPPING.put("vertical-text", "vertical-text");
			BOX_NAMES_MAPPING.put("wrap-text", "wrap-text");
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
			attributeNameMaps.add(BOX_NAMES_MAPPING);
			
			// The five margin entries repeat MARGIN_NAMES_MAPPING, which is searched first, so
			// only page-width and page-height are actually found through this map.
			PAGE_NAMES_MAPPING.put("margin", "margin");
			PAGE_NAMES_MAPPING.put("margin-top", "margin-top");
			PAGE_NAMES_MAPPING.put("margin-right", "margin-right");
			PAGE_NAMES_MAPPING.put("margin-bottom", "margin-bottom");
			PAGE_NAMES_MAPPING.put("margin-left", "margin-left");
			PAGE_NAMES_MAPPING.put("page-width", "page-width");
			PAGE_NAMES_MAPPING.put("page-height", "page-height");
			attributeNameMaps.add(PAGE_NAMES_MAPPING);
			
			BORDER_VALUES_MAPPING.put("Continuous", "Solid");
			BORDER_VALUES_MAPPING.put("Dash", "Dashed");
			BORDER_VALUES_MAPPING.put("Dot", "Dotted");
			BORDER_VALUES_MAPPING.put("DashDot", "Dot-Dash");
			BORDER_VALUES_MAPPING.put("DashDotDot", "Dot-Dot-Dash");
			BORDER_VALUES_MAPPING.put("SlantDashDot", "Dot-Dash-Slanted");
			BORDER_VALUES_MAPPING.put("Double", "Double");
			// Any border style without its own entry maps to "Solid" when the caller looks up this
			// key.
			BORDER_VALUES_MAPPING.put(defaultKey, "Solid");

			// Horizontal alignment codes; the fallback is added further down.
			ALIGNMENT.put("Automatic", CellStyle.ALIGN_GENERAL);
			ALIGNMENT.put("Left", CellStyle.ALIGN_LEFT);
			ALIGNMENT.put("Center", CellStyle.ALIGN_CENTER);
			ALIGNMENT.put("Right", CellStyle.ALIGN_RIGHT);
			ALIGNMENT.put("Fill", CellStyle.ALIGN_FILL);
			ALIGNMENT.put("Justify", CellStyle.ALIGN_JUSTIFY);

			// There is no "_OTHER_" entry here, so an unknown value gives 0, the same as "Top".
			VALIGNMENT.put("Bottom", CellStyle.VERTICAL_BOTTOM);
			VALIGNMENT.put("Top", CellStyle.VERTICAL_TOP);
			VALIGNMENT.put("Center", CellStyle.VERTICAL_CENTER);
			VALIGNMENT.put("Justify", CellStyle.VERTICAL_JUSTIFY);
			
			// Unknown horizontal alignments resolve to center-across-selection, which differs from
			// every named code above.
			ALIGNMENT.put(defaultKey, CellStyle.ALIGN_CENTER_SELECTION);

			// Cell data type codes. "DateTime" shares the code of "String", so
			// getTypeAttributeValue cannot tell the two apart.
			TYPE.put("Number", Cell.CELL_TYPE_NUMERIC);
			TYPE.put("String", Cell.CELL_TYPE_STRING);
			TYPE.put("Formula", Cell.CELL_TYPE_FORMULA);
			TYPE.put("Blank", Cell.CELL_TYPE_BLANK);
			TYPE.put("Boolean", Cell.CELL_TYPE_BOOLEAN);
			TYPE.put("Error", Cell.CELL_TYPE_ERROR);
			TYPE.put("DateTime", Cell.CELL_TYPE_STRING);
			
			// These keys are the name arguments callers must pass: "Type" for
			// getTypeAttributeValue, and "VAlignment", "Alignment" or "Border" for
			// getAttributeValue, all matched case-sensitively.
			typeValueMaps.put("Type", TYPE);
			attributeValueMaps.put("VAlignment", VALIGNMENT);
			attributeValueMaps.put("Alignment", ALIGNMENT);
			
			// Border weights 1 to 3 are thin, medium and thick. Other widths have no entry and no
			// "_OTHER_" fallback, so they give 0.
			BORDER.put("1", CellStyle.BORDER_THIN);
			BORDER.put("2", CellStyle.BORDER_MEDIUM);
			BORDER.put("3", CellStyle.BORDER_THICK);
			attributeValueMaps.put("Border", BORDER);
		}
	}
}
