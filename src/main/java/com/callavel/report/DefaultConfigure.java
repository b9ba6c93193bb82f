/*
 * Supplies shared defaults for report output: a base path, a default page layout, a lookup from
 * colour names to hex values, and a lookup from page size names to width and height. The two
 * lookup tables are static and are filled by the constructor. Because the lookups are instance
 * methods, any caller already holds an instance whose constructor has filled them.
 */
package com.callavel.report;

import java.util.HashMap;
import java.util.Map;

public class DefaultConfigure {
	/**
	 * Created lazily by getInstance; the constructor is package-private, and a second construction
	 * only puts the same keys and values again.
	 */
	static private DefaultConfigure instance;
	/**
	 * Static, so setPath on any instance changes the value every caller sees; it is null until
	 * set.
	 */
	private static String path;

	// 颜色名到16进制值的映射
	private static Map<String, String> colorNames = new HashMap<String, String>();

	// 根据纸的型号的取得宽度、高度
	private static Map<String, Pair> pageSizes = new HashMap<String, Pair>();

	/**
	 * Fills both static tables; the order of the two calls does not matter, because they touch
	 * different maps.
	 */
	DefaultConfigure() {
		initColors();
		initPageSizes();
	}

	/**
	 * Returns the one instance, building it on the first call and so filling the tables.
	 */
	static public DefaultConfigure getInstance() {
		if (instance == null) {
			instance = new DefaultConfigure();
		}
		return instance;
	}

	public void setPath(String path) {
		DefaultConfigure.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * 没有布局信息的时候使用的缺省布局。
	 */
	public Layout getDefaultLayout() {

		// A new Layout is built on each call, so a caller may change the result without affecting
		// later defaults. The page size matches the A4 entry in the page size table.
		Layout layout = new Layout();
		layout.addAttribute("margin-top", "2.4mm");
		layout.addAttribute("margin-bottom", "2.4mm");
		layout.addAttribute("margin-left", "3.7mm");
		layout.addAttribute("margin-right", "3.7mm");
		layout.addAttribute("page-width", "210mm");
		layout.addAttribute("page-height", "297mm");
		// "before"
		LayoutRegion before = layout.getOrCreateRegion("before");
		before.addAttribute("margin-top", "15mm");
		before.addAttribute("margin-bottom", "5mm");
		before.addAttribute("margin-left", "31.7mm");
		before.addAttribute("margin-right", "31.7mm");

		// "after"
		LayoutRegion after = layout.getOrCreateRegion("after");
		after.addAttribute("margin-top", "5mm");
		after.addAttribute("margin-bottom", "17.5mm");
		after.addAttribute("margin-left", "31.7mm");
		after.addAttribute("margin-right", "31.7mm");

		LayoutRegion start = layout.getOrCreateRegion("start");
		start.addAttribute("margin-top", "25.4mm");
		start.addAttribute("margin-bottom", "25.4mm");
		start.addAttribute("margin-left", "15mm");
		start.addAttribute("margin-right", "5mm");

		LayoutRegion end = layout.getOrCreateRegion("end");
		end.addAttribute("margin-top", "25.4mm");
		end.addAttribute("margin-bottom", "25.4mm");
		end.addAttribute("margin-left", "5mm");
		end.addAttribute("margin-right", "15mm");

		LayoutRegion body = layout.getOrCreateRegion("body");
		body.addAttribute("margin-top", "5mm");
		body.addAttribute("margin-bottom", "5mm");
		body.addAttribute("margin-left", "5mm");
		body.addAttribute("margin-right", "5mm");
		return layout;
	}

	/**
	 * 初始化颜色名映射to 16进制值
	 */
	private void initColors() {
		// Keys are all lowercase; several greys are listed under both the gray and grey spellings,
		// and aqua and cyan, as well as fuchsia and magenta, share the same value.
		colorNames.put("aliceblue", "#f0f8ff");
		colorNames.put("antiquewhite", "#faebd7");
		colorNames.put("aqua", "#00ffff");
		colorNames.put("aquamarine", "#7fffd4");
		colorNames.put("azure", "#f0ffff");
		colorNames.put("beige", "#f5f5dc");
		colorNames.put("bisque", "#ffe4c4");
		colorNames.put("black", "#000000");
		colorNames.put("blanchedalmond", "#ffebcd");
		colorNames.put("blue", "#0000ff");
		colorNames.put("blueviolet", "#8a2be2");
		colorNames.put("brown", "#a52a2a");
		colorNames.put("burlywood", "#deb887");
		colorNames.put("cadetblue", "#5f9ea0");
		colorNames.put("chartreuse", "#7fff00");
		colorNames.put("chocolate", "#d2691e");
		colorNames.put("coral", "#ff7f50");
		colorNames.put("cornflowerblue", "#6495ed");
		colorNames.put("cornsilk", "#fff8dc");
		colorNames.put("crimson", "#dc143c");
		colorNames.put("cyan", "#00ffff");
		colorNames.put("darkblue", "#00008b");
		colorNames.put("darkcyan", "#008b8b");
		colorNames.put("darkgoldenrod", "#b8860b");
		colorNames.put("darkgray", "#a9a9a9");
		colorNames.put("darkgrey", "#a9a9a9");
		colorNames.put("darkgreen", "#006400");
		colorNames.put("darkkhaki", "#bdb76b");
		colorNames.put("darkmagenta", "#8b008b");
		colorNames.put("darkolivegreen", "#556b2f");
		colorNames.put("darkorange", "#ff8c00");
		colorNames.put("darkorchid", "#9932cc");
		colorNames.put("darkred", "#8b0000");
		colorNames.put("darksalmon", "#e9967a");
		colorNames.put("darkseagreen", "#8fbc8f");
		colorNames.put("darkslateblue", "#483d8b");
		colorNames.put("darkslategray", "#2f4f4f");
		colorNames.put("darkslategrey", "#2f4f4f");
		colorNames.put("darkturquoise", "#00ced1");
		colorNames.put("darkviolet", "#9400d3");
		colorNames.put("deeppink", "#ff1493");
		colorNames.put("deepskyblue", "#00bfff");
		colorNames.put("dimgray", "#696969");
		colorNames.put("dimgrey", "#696969");
		colorNames.put("dodgerblue", "#1e90ff");
		colorNames.put("firebrick", "#b22222");
		colorNames.put("floralwhite", "#fffaf0");
		colorNames.put("forestgreen", "#228b22");
		colorNames.put("fuchsia", "#ff00ff");
		colorNames.put("gainsboro", "#dcdcdc");
		colorNames.put("ghostwhite", "#f8f8ff");
		colorNames.put("gold", "#ffd700");
		colorNames.put("goldenrod", "#daa520");
		colorNames.put("gray", "#808080");
		colorNames.put("grey", "#808080");
		colorNames.put("green", "#008000");
		colorNames.put("greenyellow", "#adff2f");
		colorNames.put("honeydew", "#f0fff0");
		colorNames.put("hotpink", "#ff69b4");
		colorNames.put("indianred", "#cd5c5c");
		colorNames.put("indigo", "#4b0082");
		colorNames.put("ivory", "#fffff0");
		colorNames.put("khaki", "#f0e68c");
		colorNames.put("lavender", "#e6e6fa");
		colorNames.put("lavenderblush", "#fff0f5");
		colorNames.put("lawngreen", "#7cfc00");
		colorNames.put("lemonchiffon", "#fffacd");
		colorNames.put("lightblue", "#add8e6");
		colorNames.put("lightcoral", "#f08080");
		colorNames.put("lightcyan", "#e0ffff");
		colorNames.put("lightgoldenrodyellow", "#fafad2");
		colorNames.put("lightgray", "#d3d3d3");
		colorNames.put("lightgrey", "#d3d3d3");
		colorNames.put("lightgreen", "#90ee90");
		colorNames.put("lightpink", "#ffb6c1");
		colorNames.put("lightsalmon", "#ffa07a");
		colorNames.put("lightseagreen", "#20b2aa");
		colorNames.put("lightskyblue", "#87cefa");
		colorNames.put("lightslategray", "#778899");
		colorNames.put("lightslategrey", "#778899");
		colorNames.put("lightsteelblue", "#b0c4de");
		colorNames.put("lightyellow", "#ffffe0");
		colorNames.put("lime", "#00ff00");
		colorNames.put("limegreen", "#32cd32");
		colorNames.put("linen", "#faf0e6");
		colorNames.put("magenta", "#ff00ff");
		colorNames.put("maroon", "#800000");
		colorNames.put("mediumaquamarine", "#66cdaa");
		colorNames.put("mediumblue", "#0000cd");
		colorNames.put("mediumorchid", "#ba55d3");
		colorNames.put("mediumpurple", "#9370d8");
		colorNames.put("mediumseagreen", "#3cb371");
		colorNames.put("mediumslateblue", "#7b68ee");
		colorNames.put("mediumspringgreen", "#00fa9a");
		colorNames.put("mediumturquoise", "#48d1cc");
		colorNames.put("mediumvioletred", "#c71585");
		colorNames.put("midnightblue", "#191970");
		colorNames.put("mintcream", "#f5fffa");
		colorNames.put("mistyrose", "#ffe4e1");
		colorNames.put("moccasin", "#ffe4b5");
		colorNames.put("navajowhite", "#ffdead");
		colorNames.put("navy", "#000080");
		colorNames.put("oldlace", "#fdf5e6");
		colorNames.put("olive", "#808000");
		colorNames.put("olivedrab", "#6b8e23");
		colorNames.put("orange", "#ffa500");
		colorNames.put("orangered", "#ff4500");
		colorNames.put("orchid", "#da70d6");
		colorNames.put("palegoldenrod", "#eee8aa");
		colorNames.put("palegreen", "#98fb98");
		colorNames.put("paleturquoise", "#afeeee");
		colorNames.put("palevioletred", "#d87093");
		colorNames.put("papayawhip", "#ffefd5");
		colorNames.put("peachpuff", "#ffdab9");
		colorNames.put("peru", "#cd853f");
		colorNames.put("pink", "#ffc0cb");
		colorNames.put("plum", "#dda0dd");
		colorNames.put("powderblue", "#b0e0e6");
		colorNames.put("purple", "#800080");
		colorNames.put("red", "#ff0000");
		colorNames.put("rosybrown", "#bc8f8f");
		colorNames.put("royalblue", "#4169e1");
		colorNames.put("saddlebrown", "#8b4513");
		colorNames.put("salmon", "#fa8072");
		colorNames.put("sandybrown", "#f4a460");
		colorNames.put("seagreen", "#2e8b57");
		colorNames.put("seashell", "#fff5ee");
		colorNames.put("sienna", "#a0522d");
		colorNames.put("silver", "#c0c0c0");
		colorNames.put("skyblue", "#87ceeb");
		colorNames.put("slateblue", "#6a5acd");
		colorNames.put("slategray", "#708090");
		colorNames.put("slategrey", "#708090");
		colorNames.put("snow", "#fffafa");
		colorNames.put("springgreen", "#00ff7f");
		colorNames.put("steelblue", "#4682b4");
		colorNames.put("tan", "#d2b48c");
		colorNames.put("teal", "#008080");
		colorNames.put("thistle", "#d8bfd8");
		colorNames.put("tomato", "#ff6347");
		colorNames.put("turquoise", "#40e0d0");
		colorNames.put("violet", "#ee82ee");
		colorNames.put("wheat", "#f5deb3");
		colorNames.put("white", "#ffffff");
		colorNames.put("whitesmoke", "#f5f5f5");
		colorNames.put("yellow", "#ffff00");
		colorNames.put("yellowgreen", "#9acd32");
	}
	
	public String transColor2HEX(String backcolor) {
		// A value whose first character is # is returned unchanged, with no check of its digits.
		// Anything else is looked up by exact key, so "Red" or an unknown name gives null, and a
		// null argument throws NullPointerException from indexOf.
		if(backcolor.indexOf("#") == 0) {
			return backcolor;
		} else {
			return colorNames.get(backcolor);
		}
	}

	private void initPageSizes() {
		
		// Each Pair holds the width first and the height second, both as strings in mm; keys are
		// matched with their case.
		pageSizes.put("A3", new Pair("297mm", "420mm"));
		pageSizes.put("A4", new Pair("210mm", "297mm"));
		pageSizes.put("A5", new Pair("148mm", "210mm"));
		pageSizes.put("B4", new Pair("257mm", "364mm"));
		pageSizes.put("B5", new Pair("182mm", "257mm"));
		pageSizes.put("4K", new Pair("368mm", "520mm"));
		pageSizes.put("8K", new Pair("260mm", "368mm"));
		pageSizes.put("16K", new Pair("184mm", "260mm"));
		pageSizes.put("32K", new Pair("130mm", "184mm"));
		pageSizes.put("B32K", new Pair("140mm", "203mm"));
		pageSizes.put("DL", new Pair("110mm", "220mm"));
		pageSizes.put("C3", new Pair("324mm", "458mm"));
		pageSizes.put("C4", new Pair("229mm", "324mm"));
		pageSizes.put("C5", new Pair("162mm", "229mm"));
		pageSizes.put("C6", new Pair("114mm", "162mm"));
		pageSizes.put("B4L", new Pair("250mm", "353mm"));
		pageSizes.put("B5L", new Pair("176mm", "250mm"));
		pageSizes.put("B6L", new Pair("125mm", "176mm"));
	}

	public String getPageSizeWidth(String pageSize) {
		// An unknown or null size name falls back to 210mm wide; for example "A5" gives 148mm,
		// while "a5" misses the case-sensitive key and gives 210mm.
		String pw = "210mm";
		Pair p = pageSizes.get(pageSize);
		if (p != null) {
			pw = p.getFirst();
		}
		return pw;
	}

	public String getPageSizeHeight(String pageSize) {
		// Height falls back to 297mm in the same way, so together with the width fallback any
		// unknown name yields the same dimensions as A4.
		String pw = "297mm";
		Pair p = pageSizes.get(pageSize);
		if (p != null) {
			pw = p.getSecond();
		}
		return pw;
	}
}
