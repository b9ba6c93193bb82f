/*
 * Translates style attribute names and values into XSL-FO attribute names and values, and holds
 * dom4j qualified names for XSL-FO elements in the fo namespace. init fills a set of static name
 * tables and appends them in a fixed order to attributeMappings, then registers value tables in
 * valueMappings keyed by attribute name. Until init runs, both collections are empty.
 * getAttributeName returns the first table's mapping for a name, and getAttributeValue rewrites a
 * value through the table for its attribute or else lowercases it. All state is static and shared
 * by every caller in the JVM.
 */
package com.callavel.report.convertor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Namespace;
import org.dom4j.QName;

public class XSL_FO {
    /**
     * Set by the first init call so that later calls leave the tables as they are; nothing in this
     * class resets it.
     */
    private static boolean initialized = false;

    /**
     * Name tables in search order, where getAttributeName stops at the first table holding the
     * name. The list holds the same map objects as the public fields, so later changes to those
     * fields show up in lookups.
     */
    private static List<Map<String, String>> attributeMappings = new ArrayList<Map<String, String>>();
    /**
     * Value tables keyed by attribute name. Several keys can share one table: the six border style
     * names all point to BORDER_VALUES_MAPPING.
     */
    private static Map<String, Map<String, String>> valueMappings = new HashMap<String, Map<String, String>>();
    // key of the fallback entry used when a value has no mapping of its own
    private static String defaultValueKey = "_OTHER_";

    /**
     * Returns the translated name from the first table in attributeMappings that contains name, or
     * null if no table does or init has not run. Most entries map a name to itself, so the result
     * is usually name unchanged, while vertical-align returns display-align. margin sits in both
     * MARGIN_NAMES_MAPPING and PAGE_NAMES_MAPPING, and the margin table is found first because it
     * was added first.
     */
    public static String getAttributeName(String name) {
        for (Map<String, String> mapping : attributeMappings) {
            String attributeName = mapping.get(name);
            // No table stores a null value, so null here means the name is absent from this table.
            if (attributeName != null) {
                return attributeName;
            }
        }
        return null;
    }

    /**
     * Maps value through the table registered under attributeName, with exact, case-sensitive
     * matching. For border-top-style, Dash gives dashed, while continuous in lower case misses
     * Continuous and takes the _OTHER_ entry, solid. If there is no table, or neither the value
     * nor _OTHER_ matches, value is lowercased, so font-weight Bold gives bold and vertical-align
     * Justify gives justify.
     */
    public static String getAttributeValue(String attributeName, String value) {
        Map<String, String> valueMapping = valueMappings.get(attributeName);
        if (valueMapping != null) {
            String mappedValue = valueMapping.get(value);
            // Falls back to the table's _OTHER_ entry. Only BORDER_VALUES_MAPPING has one, so an
            // unknown border style becomes solid.
            if (mappedValue == null) {
                mappedValue = valueMapping.get(defaultValueKey);
            }
            if (mappedValue != null) {
                return mappedValue;
            } else {
                // Reached when neither value nor _OTHER_ matched; a null value throws
                // NullPointerException here. A table with _OTHER_ returns before this, since
                // HashMap.get(null) simply misses.
                return value.toLowerCase();
            }
        } else {
            // No table for this attribute, so value passes through lowercased with the default
            // locale.
            return value.toLowerCase();
        }
    }

    /**
     * Namespace URI of XSL Formatting Objects; every QName below is built in it.
     */
    public final static String URL_XSLFO = "http://www.w3.org/1999/XSL/Format";

    /**
     * Binds the fo prefix to the XSL-FO URI, so elements created with these QNames are written as
     * fo:name.
     */
    public final static Namespace NS_FO = new Namespace("fo", URL_XSLFO);

    public final static QName FO_ROOT = new QName("root", NS_FO);

    public final static QName FO_LAYOUT_MASTER_SET = new QName("layout-master-set", NS_FO);

    public final static QName FO_SIMPLE_PAGE_MASTER =new QName("simple-page-master", NS_FO);

    public final static QName FO_REGION_BODY = new QName("region-body", NS_FO);

    public final static QName FO_REGION_START = new QName("region-start", NS_FO);

    public final static QName FO_REGION_END = new QName("region-end", NS_FO);

    public final static QName FO_REGION_BEFORE = new QName("region-before", NS_FO);

    public final static QName FO_REGION_AFTER= new QName("region-after", NS_FO);

    public final static QName FO_PAGE_SEQUENCE =  new QName("page-sequence", NS_FO);

    public final static QName FO_PAGE_SEQUENCE_MASTER = new QName("page-sequence-master", NS_FO);

    public final static QName FO_REPEATABLE_PAGE_MASTER_ALTERNATIVES = new QName("repeatable-page-master-alternatives", NS_FO);

    public final static QName FO_CONDITIONAL_PAGE_MASTER_REFERENCE = new QName("conditional-page-master-reference",NS_FO);

    public final static QName FO_FLOW =  new QName("flow", NS_FO);

    /**
     * Same qualified name as FO_STATIC_CONTENT; either constant yields fo:static-content.
     */
    public final static QName FO_STATICCONTENT = new QName("static-content", NS_FO);

    /**
     * Same qualified name as FO_PAGE_NUMBER; either constant yields fo:page-number.
     */
    public final static QName FO_PAGENUMBER =  new QName("page-number", NS_FO);

    public final static QName FO_PAGENUMBERCITATION = new QName("page-number-citation", NS_FO);

    public final static QName FO_TABLE =   new QName("table", NS_FO);

    public final static QName FO_TABLE_COLUMN =   new QName("table-column", NS_FO);

    public final static QName FO_TABLE_HEADER =  new QName("table-header", NS_FO);
    
    public final static QName FO_TABLE_FOOTER = new QName("table-footer", NS_FO);

    public final static QName FO_TABLE_BODY =  new QName("table-body", NS_FO);

    public final static QName FO_TABLE_ROW= new QName("table-row", NS_FO);

    public final static QName FO_TABLE_CELL =   new QName("table-cell", NS_FO);

    public final static QName FO_BLOCK =  new QName("block", NS_FO);

    public final static QName FO_LIST_BLOCK =  new QName("list-block", NS_FO);

    public final static QName FO_BLOCK_CONTAINER = new QName("block-container", NS_FO);

    public final static QName FO_LIST_ITEM =  new QName("list-item", NS_FO);

    public final static QName FO_LIST_ITEM_LABEL =  new QName("list-item-label", NS_FO);

    public final static QName FO_LIST_ITEM_BODY = new QName("list-item-body", NS_FO);

    public final static QName FO_INLINE = new QName("inline", NS_FO);

    public final static QName FO_PAGE_NUMBER = new QName("page-number", NS_FO);

    public final static QName FO_EXTERNAL_GRAPHIC =  new QName("external-graphic", NS_FO);

    public final static QName FO_INITIAL_PROPERTY_SET = new QName("initial-property-set", NS_FO);

    public final static QName FO_FOOTNOTE = new QName("footnote", NS_FO);

    public final static QName FO_FOOTNOTE_BODY = new QName("footnote-body", NS_FO);

    public final static QName FO_BASIC_LINK =  new QName("basic-link", NS_FO);

    public final static QName FO_STATIC_CONTENT = new QName("static-content", NS_FO);

    /**
     * Name tables filled by init, each mapping a source attribute name to the XSL-FO name to emit.
     * They are public and mutable, and attributeMappings refers to these same objects.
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
     * Value tables mapping source style words to XSL-FO values, reached through valueMappings by
     * attribute name.
     */
    public static Map<String, String> BORDER_VALUES_MAPPING = new HashMap<String, String>();
    public static Map<String, String> V_ALIGN_VALUES_MAPPING = new HashMap<String, String>();

    /**
     * Fills the tables and registers them. It must be called before getAttributeName can return
     * anything but null, and before getAttributeValue can do more than lowercase. The flag is set
     * before the work, and only the first call fills anything.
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

            // The order of these add calls fixes lookup priority in getAttributeName.
            attributeMappings.add(MARGIN_NAMES_MAPPING);

            PADDING_NAMES_MAPPING.put("padding", "padding");
            PADDING_NAMES_MAPPING.put("padding-top", "padding-top");
            PADDING_NAMES_MAPPING.put("padding-right", "padding-right");
            PADDING_NAMES_MAPPING.put("padding-bottom", "padding-bottom");
            PADDING_NAMES_MAPPING.put("padding-left", "padding-left");

            attributeMappings.add(PADDING_NAMES_MAPPING);

            BORDER_NAMES_MAPPING.put("border", "border");
            BORDER_NAMES_MAPPING.put("border-top", "border-top");
            BORDER_NAMES_MAPPING.put("border-bottom", "border-bottom");
            BORDER_NAMES_MAPPING.put("border-left", "border-left");
            BORDER_NAMES_MAPPING.put("border-right", "border-right");
            // The diagonal names keep their camel case and pass through unchanged, like the other
            // border names.
            BORDER_NAMES_MAPPING.put("diagonalLeft", "diagonalLeft");
            BORDER_NAMES_MAPPING.put("diagonalRight", "diagonalRight");
            BORDER_NAMES_MAPPING.put("border-before", "border-before");
            BORDER_NAMES_MAPPING.put("border-after", "border-after");
            BORDER_NAMES_MAPPING.put("border-start", "border-start");
            BORDER_NAMES_MAPPING.put("border-end", "border-end");
            BORDER_NAMES_MAPPING.put("border-collapse", "border-collapse");
            BORDER_NAMES_MAPPING.put("border-spacing", "border-spacing");

            attributeMappings.add(BORDER_NAMES_MAPPING);

            BORDER_TOP_NAMES_MAPPING.put("border-top-color", "border-top-color");
            BORDER_TOP_NAMES_MAPPING.put("border-top-width", "border-top-width");
            BORDER_TOP_NAMES_MAPPING.put("border-top-style", "border-top-style");

            attributeMappings.add(BORDER_TOP_NAMES_MAPPING);

            BORDER_BOTTOM_NAMES_MAPPING.put("border-bottom-color", "border-bottom-color");
            BORDER_BOTTOM_NAMES_MAPPING.put("border-bottom-width", "border-bottom-width");
            BORDER_BOTTOM_NAMES_MAPPING.put("border-bottom-style", "border-bottom-style");

            attributeMappings.add(BORDER_BOTTOM_NAMES_MAPPING);

            BORDER_LEFT_NAMES_MAPPING.put("border-left-color", "border-left-color");
            BORDER_LEFT_NAMES_MAPPING.put("border-left-width", "border-left-width");
            BORDER_LEFT_NAMES_MAPPING.put("border-left-style", "border-left-style");

            attributeMappings.add(BORDER_LEFT_NAMES_MAPPING);

            BORDER_RIGHT_NAMES_MAPPING.put("border-right-color", "border-right-color");
            BORDER_RIGHT_NAMES_MAPPING.put("border-right-width", "border-right-width");
            BORDER_RIGHT_NAMES_MAPPING.put("border-right-style", "border-right-style");

            attributeMappings.add(BORDER_RIGHT_NAMES_MAPPING);

            DIAGONALLEFT_NAMES_MAPPING.put("diagonalLeft-color", "diagonalLeft-color");
            DIAGONALLEFT_NAMES_MAPPING.put("diagonalLeft-width", "diagonalLeft-width");
            DIAGONALLEFT_NAMES_MAPPING.put("diagonalLeft-style", "diagonalLeft-style");
            attributeMappings.add(DIAGONALLEFT_NAMES_MAPPING);

            DIAGONALRIGHT_NAMES_MAPPING.put("diagonalRight-color", "diagonalRight-color");
            DIAGONALRIGHT_NAMES_MAPPING.put("diagonalRight-width", "diagonalRight-width");
            DIAGONALRIGHT_NAMES_MAPPING.put("diagonalRight-style", "diagonalRight-style");
            attributeMappings.add(DIAGONALRIGHT_NAMES_MAPPING);

            FONT_NAMES_MAPPING.put("color", "color");
            FONT_NAMES_MAPPING.put("font-family", "font-family");
            FONT_NAMES_MAPPING.put("font-size", "font-size");
            FONT_NAMES_MAPPING.put("font-weight", "font-weight");
            FONT_NAMES_MAPPING.put("font-style", "font-style");
            FONT_NAMES_MAPPING.put("font-stretch", "font-stretch");
            FONT_NAMES_MAPPING.put("font-variant", "font-variant");
            FONT_NAMES_MAPPING.put("font-size-adjust", "font-size-adjust");

            attributeMappings.add(FONT_NAMES_MAPPING);

            BACKGROUND_NAMES_MAPPING.put("background-color", "background-color");
            BACKGROUND_NAMES_MAPPING.put("background-image", "background-image");
            BACKGROUND_NAMES_MAPPING.put("background-repeat", "background-repeat");
            BACKGROUND_NAMES_MAPPING.put("background-position-horizontal", "background-position-horizontal");
            BACKGROUND_NAMES_MAPPING.put("background-position-vertical", "background-position-vertical");
            BACKGROUND_NAMES_MAPPING.put("background-attachment", "background-attachment");

            attributeMappings.add(BACKGROUND_NAMES_MAPPING);

            BOX_NAMES_MAPPING.put("width", "width");
            BOX_NAMES_MAPPING.put("height", "height");
            BOX_NAMES_MAPPING.put("left", "left");
            BOX_NAMES_MAPPING.put("top", "top");
            BOX_NAMES_MAPPING.put("right", "right");
            BOX_NAMES_MAPPING.put("bottom", "bottom");
            BOX_NAMES_MAPPING.put("z-index", "z-index");
            BOX_NAMES_MAPPING.put("text-align", "text-align");
            // The only name in these tables that changes: the vertical alignment name becomes the
            // XSL-FO display-align property.
            BOX_NAMES_MAPPING.put("vertical-align", "display-align");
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

            attributeMappings.add(BOX_NAMES_MAPPING);

            // Repeats the margin names of MARGIN_NAMES_MAPPING with identical results, so those
            // names never reach this table; only page-width and page-height are found here.
            PAGE_NAMES_MAPPING.put("margin", "margin");
            PAGE_NAMES_MAPPING.put("margin-top", "margin-top");
            PAGE_NAMES_MAPPING.put("margin-right", "margin-right");
            PAGE_NAMES_MAPPING.put("margin-bottom", "margin-bottom");
            PAGE_NAMES_MAPPING.put("margin-left", "margin-left");
            PAGE_NAMES_MAPPING.put("page-width", "page-width");
            PAGE_NAMES_MAPPING.put("page-height", "page-height");

            attributeMappings.add(PAGE_NAMES_MAPPING);

            // Several source dash styles collapse to the same value: Dash, DashDot and
            // SlantDashDot all give dashed.
            BORDER_VALUES_MAPPING.put("Continuous", "solid");
            BORDER_VALUES_MAPPING.put("Dash", "dashed");
            BORDER_VALUES_MAPPING.put("Dot", "dotted");
            BORDER_VALUES_MAPPING.put("DashDot", "dashed");
            BORDER_VALUES_MAPPING.put("SlantDashDot", "dashed");
            BORDER_VALUES_MAPPING.put("Double", "double");
            // Fallback for any border style not listed, so an unknown style still yields solid.
            BORDER_VALUES_MAPPING.put(defaultValueKey, "solid");
            
            // One shared table serves all four sides and both diagonals, so a change to it affects
            // all six attributes.
            valueMappings.put("border-top-style", BORDER_VALUES_MAPPING);
            valueMappings.put("border-bottom-style", BORDER_VALUES_MAPPING);
            valueMappings.put("border-left-style", BORDER_VALUES_MAPPING);
            valueMappings.put("border-right-style", BORDER_VALUES_MAPPING);
            valueMappings.put("diagonalLeft-style", BORDER_VALUES_MAPPING);
            valueMappings.put("diagonalRight-style", BORDER_VALUES_MAPPING);
            
            // Maps vertical positions to display-align values: Top to before, Bottom to after, and
            // Center and Distributed to center. There is no _OTHER_ entry, so an unlisted value is
            // lowercased.
            V_ALIGN_VALUES_MAPPING.put("Top", "before");
            V_ALIGN_VALUES_MAPPING.put("Center", "center");
            V_ALIGN_VALUES_MAPPING.put("Bottom", "after");
            V_ALIGN_VALUES_MAPPING.put("Distributed", "center");
            
            
            // Registered under vertical-align, the name before translation, not display-align.
            // getAttributeValue therefore uses this table only when called with vertical-align.
            valueMappings.put("vertical-align", V_ALIGN_VALUES_MAPPING);
        }
    }
}
