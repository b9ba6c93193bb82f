/*
 * Holds one report cell placed at a column and row of a compiled sheet, between an x and a y
 * dimension, and computes its value, visibility, colours and display text. compile() reads the
 * bound TableCell's attributes and rewrites the ref expression through both dimensions.
 * expandSummary then replaces aggregate calls and $name cell references with values from cells in
 * a range chosen by getRange, and the table evaluates the result. A referenced cell that is still
 * pending leaves calced false and the partly expanded expression in value, and the next compile
 * pass resumes from it. getText formats the value lazily, and transform registers the cell in the
 * table context while its TableCell writes output.
 */
package com.callavel.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 编译后的 Cell 对象。包含 TableCell 编译后的信息，如坐标、值、文本等。
 */
public class CompiledCell {
	/**
	 * Owning sheet; its compiled table supplies the transform context and expression evaluation,
	 * and it returns other cells by coordinates.
	 */
	private CompiledSheet sheet;
	private int column;
	private int row;
	private CompiledDimension xDimension;
	private CompiledDimension yDimension;
	private String name;
	/**
	 * Bound by setEntity, which also sets name; compile, formatting and transform all read
	 * attributes from it, so it must be set first.
	 */
	private TableCell entity;
	/**
	 * transform throws while this is true.
	 */
	private boolean marked = false;
	private int colspan = 1;
	private int rowspan = 1;
	/**
	 * Value after mapping; while a calculation is pending it holds the partly expanded expression
	 * instead, with unresolved references left as $name.
	 */
	private String value;
	/**
	 * Formatted text cached by getText; valid only while textDirty is false.
	 */
	private String text;
	/**
	 * Reset to 0 only by compile(); calling compile(String) directly keeps it, so repeated passes
	 * keep widening the group.
	 */
	private int compileCount;
	/**
	 * Set by lookupCellValue when no cell with the referenced name lies in the searched range;
	 * cleared at the end of each compile pass.
	 */
	private boolean refNotFound;
	/**
	 * Reloaded from the entity's format attribute by compile and getCellValueByRef; when it is
	 * null, formatValue fills it from the Style, and that value sticks until the next reload.
	 */
	private String format;
	private String convertorType;
	/**
	 * XPath context chosen by compile through the belong attribute (getCellValueByRef always uses
	 * the y dimension); transform passes it to the TableCell.
	 */
	private Element dimensionContext;
	private boolean textDirty = false;
	/**
	 * True once this cell's value is final. Other cells read it through getCalced, while
	 * lookupCellValue, expandSummary and the sum aggregate set it false when a needed cell is
	 * still pending.
	 */
	private boolean calced;
	private boolean hVisible = true;
	private boolean vVisible = true;
	/**
	 * Memoised index ranges per dimension and group key; as compileCount widens the group the key
	 * changes, so a wider pass gets its own entry.
	 */
	private HashMap<CompiledDimension, HashMap<String, IndexRange>> rangeCache = new HashMap<CompiledDimension, HashMap<String, IndexRange>>();
	private String color, bgColor;
	/**
	 * Filled by compile from a mapping attribute of from:to pairs; setValue swaps any value equal
	 * to a from key for its to text.
	 */
	private HashMap<String, String> mapping = new HashMap<String, String>();// 数值映射
	/**
	 * compile rewrites this expression in place through both dimensions and expandSummary before
	 * evaluating it into mainFieldValue.
	 */
	private String mainField;// 对应数据行中的关键字
	private String mainFieldValue;

	private int editRowNum;// 用于描述单元格编辑时对应的行位置

	public String getValue() {
		return value;
	}

	/**
	 * Example: with mapping 1:Yes, setValue("1") stores Yes. Marking the text dirty makes the next
	 * getText reformat it.
	 */
	public void setValue(String value) {
		if (this.mapping.get(value) != null)
			value = this.mapping.get(value);
		this.value = value;
		this.textDirty = true;
	}

	/**
	 * The style is consulted only when the value changed since the last call; otherwise the cached
	 * text is returned, even for a different style.
	 */
	public String getText(Style style) {
		if (this.textDirty) {
			if (style == null)
				this.text = formatValueDefault(this.value);
			else
				this.text = formatValue(this.value, style);
			this.textDirty = false;
		}
		return this.text;
	}

	public String getText() {
		return getText(null);
	}

	/**
	 * 此方法将解析数字格式并返回DecimalFormat对象。
	 * 
	 * @param format
	 *            数字格式码
	 * @return 可返回null
	 */
	private Format createNumberFormat(String format) {
		// 处理百分比和科学计数格式
		if ("Percent".equals(format))
			return new DecimalFormat("0.00%");
		else if ("Scientific".equals(format))
			return new DecimalFormat("0.00E00");

		// Turns a number format code into a DecimalFormat pattern: (…_) pairs and _) endings are
		// removed, backslashes and double quotes are dropped, and E+ becomes E. Example: (#,##0_)
		// becomes #,##0, and 0.00E+00 becomes 0.00E00.
		StringBuffer formatSrc = new StringBuffer(format.trim());

		for (int i = 0; i < formatSrc.length(); i++) {
			char ch = formatSrc.charAt(i);
			int closing = -1;
			if (ch == '(') {
				// 查找右括号
				closing = formatSrc.indexOf(")", i);
				if ((closing > -1) && (formatSrc.charAt(closing - 1) == '_')) {
					formatSrc.deleteCharAt(closing);
					formatSrc.deleteCharAt(closing - 1);
					formatSrc.deleteCharAt(i);
					// Each deletion steps i back, so the character that moved into position i is
					// examined too.
					i--;
				}
			} else if (ch == ')') {
				if (i > 0 && formatSrc.charAt(i - 1) == '_') {
					formatSrc.deleteCharAt(i);
					formatSrc.deleteCharAt(i - 1);
					i--;
				}
			} else if (ch == '\\' || ch == '"') {
				formatSrc.deleteCharAt(i);
				i--;
			} else if ((ch == '+') && (i > 0) && (formatSrc.charAt(i - 1) == 'E')) {
				formatSrc.deleteCharAt(i);
				i--;
			}
		}
		if (formatSrc.charAt(formatSrc.length() - 1) == '_') {
			formatSrc.deleteCharAt(formatSrc.length() - 1);
		}

		// An invalid pattern gives null, which formatValue treats as having no format.
		try {
			return new DecimalFormat(formatSrc.toString());
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * 此方法将解析日期格式并返回SimpleDateFormat对象。
	 * 
	 * @param format
	 *            日期格式码
	 * @return 可返回null
	 */
	private Format createDateFormat(String format) {
		// 处理内置的日期格式
		if ("Short Date".equals(format)) {
			return new SimpleDateFormat("yyyy-M-d");
		} else if ("Short Time".equals(format)) {
			return new SimpleDateFormat("HH:mm:ss");
		}

		// 转换为日期格式
		String f = format.replaceAll("\\\\-", "-").replaceAll("\\\\,", ",").replaceAll("\\\\ ", " ");
		// 删除文本格式节
		f = f.replaceAll(";@", "");
		// 删除方括号中的格式
		f = f.replaceAll("\\[[\\w$-]+\\]", "");
		// Double quotes become single quotes, the literal-text quoting of SimpleDateFormat.
		f = f.replaceAll("\"", "'");

		// 保存AM/PM的同时将其替换为@，使日期同一对待。
		boolean isAM = false;
		// Loops until no AM/PM marker remains. Each marker becomes @, which is later turned into
		// SimpleDateFormat's a. isAM then makes hours 12-hour (h).
		for (Matcher m = this.getMatcher(ReportConstants.PN_AMPM, f); m.find(); m = ReportConstants.PN_AMPM.matcher(f)) {
			f = m.replaceAll("@");
			isAM = true;
		}
		f = f.replaceAll("@", "a");

		// 处理天英文缩写
		Matcher daysMatcher = this.getMatcher(ReportConstants.PN_DAYS_AS_TEXT, f);
		// Every match of the day-name pattern is replaced by the first match, upper-cased and with
		// D changed to E, the day-name letter of SimpleDateFormat; a match ddd becomes EEE.
		if (daysMatcher.find()) {
			String t = daysMatcher.group(0).toUpperCase().replaceAll("D", "E");
			f = daysMatcher.replaceAll(t);
		}

		StringBuffer pattern = new StringBuffer();
		char[] fc = f.toCharArray();

		// m can mean month or minute. By default it is written as month M and its position
		// recorded. After an hour letter it is written as minute m. A later s turns the recorded M
		// back into m, while any other letter keeps them as months. Examples: yyyy/mm/dd gives
		// yyyy-MM-dd, hh:mm gives HH:mm without AM/PM, and mm:ss stays mm:ss.
		boolean minute = true;
		// 用来存储可能是分钟的位置
		List<Integer> minutePos = new ArrayList<Integer>();
		for (int i = 0; i < fc.length; i++) {
			char ch = fc[i];
			switch (ch) {
				case 'm' :
					if (minute) {
						pattern.append('M');
						minutePos.add(pattern.length() - 1);
					} else {
						pattern.append('m');
					}
					break;
				case 'H' :
				case 'h' :
					minute = false;

					if (isAM)
						pattern.append('h');
					else
						pattern.append('H');
					break;
				case 's' :
				case 'S' :
					pattern.append('s');
					// 此时所有可能的mm都视为分钟。
					for (int j = 0; j < minutePos.size(); j++) {
						int posj = minutePos.get(j);
						if (pattern.charAt(posj) == 'M')
							pattern.replace(posj, posj + 1, "m");
					}
					minute = true;
					minutePos.clear();
					break;
				default :
					if (Character.isLetter(ch)) {
						minute = true;
						minutePos.clear();
						switch (ch) {
							// y/Y map to y and d/D map to d; other letters, including the a from
							// AM/PM, are copied as they are.
							case 'y' :
							case 'Y' :
								pattern.append('y');
								break;
							case 'd' :
							case 'D' :
								pattern.append('d');
								break;
							default :
								pattern.append(ch);
								break;
						}
					} else {
						pattern.append(ch);
					}
					break;
			}
		}

		// Every slash becomes a dash, including any inside quoted literals.
		f = pattern.toString().replaceAll("/", "-");
		try {
			return new SimpleDateFormat(f);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * 此方法解析数字值
	 * 
	 * @param val
	 *            要解析的数字value
	 * @return 可返回null
	 */
	BigDecimal parseDecimal(String val) {
		// Text that is not a number gives null, which makes formatValue leave the value
		// unformatted.
		try {
			return new BigDecimal(val);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * 此方法解析日期值
	 * 
	 * @param val
	 *            日期value
	 * @param format
	 *            日期格式
	 * @return 可返回null
	 */
	Date parseDate(String val, String format) {
		// Values are expected in the fixed form yyyy-MM-dd'T'HH:mm:ss.SSS, whatever the display
		// format. An AM/PM marker in the format switches the hour field to 1-12 (hh). Text that
		// cannot be parsed gives null.
		try {
			SimpleDateFormat df = null;
			Matcher m = this.getMatcher(ReportConstants.PN_AMPM, format);
			if (m.find()) {
				df = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS");
			} else {
				df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			}
			return df.parse(val);
		} catch (ParseException ex) {
			return null;
		}
	}

	/**
	 * Codes returned by typeToCode for the cell's type attribute; a missing or unknown type counts
	 * as TYPE_STRING.
	 */
	final static int TYPE_STRING = 1;
	final static int TYPE_NUMBER = 2;
	final static int TYPE_DATETIME = 3;

	private int typeToCode(String type) {
		if ("String".equals(type))
			return TYPE_STRING;
		else if ("Number".equals(type))
			return TYPE_NUMBER;
		else if ("DateTime".equals(type))
			return TYPE_DATETIME;
		else
			return TYPE_STRING;
	}

	/**
	 * 此方法使用格式格式化value
	 * 
	 * @param val
	 *            原始值
	 * @param style
	 *            样式，未指定格式时从中读取格式
	 * @return 格式化后的值
	 */
	private String formatValue(String val, Style style) {

		// A null value shows as one space, not as empty text.
		if (val == null) {
			return " ";
		}

		// 当转换器为excel且数据类型不是日期类型时不格式化。
		if ("excel".equalsIgnoreCase(this.convertorType)
				&& typeToCode(entity.getAttributeValue("type")) != TYPE_DATETIME) {
			// With the excel convertor, only DateTime cells are formatted here; other values pass
			// through raw.
			return val;
		}

		// With no cell format, the style's format is used and kept in the field. With neither, the
		// value is returned raw.
		if (format == null) {
			if (style != null)
				format = style.getAttributeValue("format");
			if (format == null)
				return val;
		}

		// Bracketed words such as [Red] are stripped. Each special-group match is then replaced by
		// the text between its first $ and its first -, with any further $ escaped, because
		// replaceAll reads $ as a group reference. Example: a match [$US-409] leaves US.
		String nakedFormat = format.replaceAll("\\[[a-zA-Z]*\\]", "");
		for (Matcher m = this.getMatcher(ReportConstants.PN_SPECIAL_GROUP, nakedFormat); m.find(); m = ReportConstants.PN_SPECIAL_GROUP
				.matcher(nakedFormat)) {
			String cur = m.group();
			cur = cur.substring(cur.indexOf('$') + 1, cur.indexOf('-'));
			if (cur.indexOf('$') > -1) {
				StringBuffer tmp = new StringBuffer();
				tmp.append(cur.substring(0, cur.indexOf('$')));
				tmp.append('\\');
				tmp.append(cur.substring(cur.indexOf('$'), cur.length()));
				cur = tmp.toString();
			}
			nakedFormat = m.replaceAll(cur);
		}
		if (nakedFormat == null || nakedFormat.trim().length() == 0)
			return val;

		try {
			String type = this.entity.getAttributeValue("type");
			Format fm = null;
			Object parsed = null;
			// String and Number cells are treated alike: text that parses as a decimal is
			// number-formatted, and any other text is returned as it is. DateTime values are read
			// in parseDate's fixed form.
			switch (typeToCode(type)) {
				case TYPE_DATETIME :
					parsed = this.parseDate(val, nakedFormat);
					fm = this.createDateFormat(nakedFormat);
					break;
				case TYPE_STRING :
					parsed = this.parseDecimal(val);
					if (parsed != null)
						fm = this.createNumberFormat(nakedFormat);
					break;
				case TYPE_NUMBER :
					parsed = this.parseDecimal(val);
					if (parsed != null)
						fm = this.createNumberFormat(nakedFormat);
					break;
				default :
					break;
			}
			if (parsed == null || fm == null)
				return val;
			return fm.format(parsed);
		} catch (Exception ex) {
			return val;
		}
	}

	private String formatValueDefault(String val) {
		return this.formatValue(val, null);
	}

	public Matcher getMatcher(Pattern pt, String matchee) {
		return sheet.getCompiledTable().getTransformContext().getMatcher(pt, matchee);
	}

	/**
	 * x is the column and y the row; the entity is bound later by setEntity.
	 */
	CompiledCell(CompiledSheet sheet, int x, int y, CompiledDimension xDimension, CompiledDimension yDimension) {
		super();
		this.sheet = sheet;
		this.column = x;
		this.row = y;
		this.xDimension = xDimension;
		this.yDimension = yDimension;
	}

	public CompiledSheet getSheet() {
		return sheet;
	}

	public int getX() {
		return column;
	}

	public int getY() {
		return row;
	}

	public CompiledDimension getXDimension() {
		return xDimension;
	}

	public CompiledDimension getYDimension() {
		return yDimension;
	}

	public TableCell getEntity() {
		return entity;
	}

	/**
	 * name is the key that $name references and aggregates compare against.
	 */
	public void setEntity(TableCell entity) {
		this.entity = entity;
		this.name = entity.id;
	}

	public int getColspan() {
		return colspan;
	}

	public void setColspan(int colspan) {
		this.colspan = colspan;
	}

	public int getRowspan() {
		return rowspan;
	}

	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}

	public String convertXPathInContext(String xpath) {
		// The x dimension's rewrite is applied first, then the y dimension's.
		return yDimension.convertXPathInContext(xDimension.convertXPathInContext(xpath));
	}

	public String getName() {
		return name;
	}

	/**
	 * Evaluates a side expression, such as visibility or colour, always in the y dimension
	 * context, with (ALL) markers stripped. calced is set true first. If expandSummary leaves a
	 * reference pending, calced stays false and the result is empty text. Errors are logged and
	 * also give empty text. The call also reloads format.
	 */
	public String getCellValueByRef(String ref) throws ReportTransformException {
		String result = "";
		calced = true;
		try {
			CompiledTable table = this.sheet.getCompiledTable();
			TransformContext tc = table.getTransformContext();
			this.format = this.entity.getAttributeValue("format");
			ref = this.convertXPathInContext(ref);
			ref = expandSummary(tc.getDefaultDataset(), ref);
			if (calced) {
				this.dimensionContext = yDimension.getDimensionContext();
				ref = ref.replace("(ALL)", "");
				Object value = table.calculateXPathValue(ref, this.dimensionContext, "");
				// A number gets the default number format only when the cell has no format of its
				// own.
				if (value instanceof java.lang.Number && this.format == null) {
					result = ReportConstants.FMT_DEF_NUMBER.format(value);
				} else {
					result = value.toString();
				}
			}
		} catch (Exception e) {
			LOG.warn("获取单元格值失败，ref：" + ref, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 计算单元格的值。ref 为空时取单元格数据，没有数据时取默认值；同时计算可见性、颜色和值映射。
	 * 
	 * @param ref
	 *            取值表达式
	 * @throws ReportTransformException
	 */
	public void compile(String ref) throws ReportTransformException {
		// Visibility, colours and mapping are settled first, each through getCellValueByRef, and
		// only then the cell value, so the mapping is in place before setValue.
		calced = true;
		String defaultV = this.entity.getAttributeValue("default-value");
		String hVisible = this.entity.getAttributeValue("h-visible", "true");
		String vVisible = this.entity.getAttributeValue("v-visible", "true");
		String belong = this.entity.getAttributeValue("belong", "vertical");
		// Visibility attributes default to true. Any other text is an expression, and the cell is
		// visible only when it evaluates to the string true.
		if (!"true".equals(hVisible)) {
			this.hVisible = "true".equals(getCellValueByRef(hVisible));
		}
		if (!"true".equals(vVisible)) {
			this.vVisible = "true".equals(getCellValueByRef(vVisible));
		}

		String color = this.entity.getAttributeValue("Color");
		if (color != null) {
			// The text between the first ( and the first ) is split on ;. For (cond;red;blue), red
			// is used when cond evaluates to true and blue otherwise, and the choice is then
			// converted by transColor2HEX.
			String[] px = color.substring(color.indexOf("(") + 1, color.indexOf(")")).split(";");
			String v = "true".equals(getCellValueByRef(px[0])) ? px[1] : px[2];
			this.color = DefaultConfigure.getInstance().transColor2HEX(v);
		}
		String bgColor = this.entity.getAttributeValue("bgColor");
		if (bgColor != null) {

			// A bgColor starting with ( is a condition triple like Color; otherwise the whole
			// attribute is an expression whose result is the colour.
			if (bgColor.indexOf("(") == 0) {
				String[] f_v = bgColor.substring(bgColor.indexOf("(") + 1, bgColor.indexOf(")")).split(";");
				String v = "true".equals(getCellValueByRef(f_v[0])) ? f_v[1] : f_v[2];

				this.bgColor = DefaultConfigure.getInstance().transColor2HEX(v);
			} else {
				String df_v = getCellValueByRef(bgColor);
				this.bgColor = DefaultConfigure.getInstance().transColor2HEX(df_v);
			}
		}
		String mapping = this.entity.getAttributeValue("mapping");
		if (mapping != null) {
			// Each entry is split at its first colon, so a:b:c maps a to b:c; entries accumulate
			// across passes.
			String[] entries = mapping.split(";");
			for (String m : entries) {
				this.mapping.put(m.substring(0, m.indexOf(":")), m.substring(m.indexOf(":") + 1));
			}
		}
		if (ref != null) {
			CompiledTable table = this.sheet.getCompiledTable();
			TransformContext tc = table.getTransformContext();

			this.format = this.entity.getAttributeValue("format");
			try {
				ref = this.convertXPathInContext(ref);
				// A value stored by an earlier pass replaces the expression, so a pass that left a
				// partly expanded expression resumes from it.
				if (value != null)
					ref = value;
				ref = expandSummary(tc.getDefaultDataset(), ref);
				if (calced) {
					// belong defaults to vertical, which evaluates in the y dimension's context;
					// any other value uses the x dimension's context.
					if ("vertical".equals(belong)) {
						this.dimensionContext = yDimension.getDimensionContext();
					} else {
						this.dimensionContext = xDimension.getDimensionContext();
					}
					if (this.mainField != null) {
						// 主KEY
						this.mainField = this.convertXPathInContext(this.mainField);
						this.mainField = expandSummary(tc.getDefaultDataset(), this.mainField);
						Object mainFieldValue = table.calculateXPathValue(this.mainField, this.dimensionContext, defaultV);
						if (mainFieldValue != null)
							this.mainFieldValue = mainFieldValue.toString();
					}
					Object value = table.calculateXPathValue(ref, this.dimensionContext, defaultV);
					if (value instanceof java.lang.Number && this.format == null) {
						value = ReportConstants.FMT_DEF_NUMBER.format(value);
					} else {
						value = value == null ? null : value.toString();
					}

					ref = value == null ? null : value.toString();
				}
				// While expansion is still pending (calced false), this stores the partly expanded
				// expression, not a result.
				this.setValue(ref);
			} catch (Exception e) {
				LOG.warn("获取单元格值失败，ref：" + ref, e);
				calced = true;
				this.setValue(null);
				// The edit row is shown 1-based. Any error leaves value null and is rethrown as an
				// unchecked exception.
				throw new RuntimeException("获取单元格值失败，表达式:" + ref + "，数据行:" + (yDimension.getEditRowNum() + 1), e);

			}
		} else {
			// Without a ref, the cell shows the text of its bound data element, or default-value
			// when there is none.
			String v = null;
			ReportData reportData = this.entity.getData();
			if (reportData != null) {
				v = reportData.asDom4jElement().getText();
			}
			if (v != null) {
				this.setValue(v);
			} else {
				this.setValue(defaultV);
			}
		}

		// Counts the passes since compile() reset it that did not find a referenced cell.
		// resolveContextName widens the group by one dynamic level per such pass.
		if (this.refNotFound)
			this.compileCount++;
		// Cleared so that the next pass records misses afresh.
		this.refNotFound = false;
	}

	/**
	 * Starts a fresh series of passes: compileCount goes back to 0, and the entity's ref
	 * attribute, which may be null, is used.
	 */
	public void compile() throws ReportTransformException {
		this.compileCount = 0;
		this.compile(this.entity.getAttributeValue("ref"));
	}

	/**
	 * The cell is registered under its entity id only while the TableCell transforms. The
	 * dimension context passed along is the one from the last evaluation and stays null until
	 * compile or getCellValueByRef sets it.
	 */
	public Element transform(Element parent) throws ReportTransformException {
		if (this.entity == null)
			throw new ReportTransformException("尝试转换没有绑定TableCell的CompiledCell");
		if (this.marked)
			throw new ReportTransformException("尝试转换被其它CompiledCell标记的CompiledCell");
		CompiledTable table = this.sheet.getCompiledTable();
		TransformContext tc = table.getTransformContext();

		table.addContext(this.entity.id, this);
		Element cellElement = entity.transform(parent, tc, this.dimensionContext);
		table.removeContext(this.entity.id);

		return cellElement;
	}

	/**
	 * 此方法获取给定字符串中出现的所有单元格引用
	 * 
	 * @param matchee
	 *            指定的字符串
	 * @return 单元格引用名称数组
	 */
	public String[] getVariable(String matchee) {
		// Null input gives null rather than an empty array; duplicates are kept in match order.
		if (matchee == null) {
			return null;
		}
		List<String> variable = new ArrayList<String>();
		for (Matcher vm = this.getMatcher(ReportConstants.PN_VARIABLE, matchee); vm.find();) {
			variable.add(vm.group());
		}
		return variable.toArray(new String[0]);
	}

	/**
	 * 此方法判断计算表达式中是否包含指定的cell引用
	 * 
	 * @param name
	 *            cell引用
	 * @param matchee
	 *            计算表达式
	 * 
	 * @return true表示包含，false表示不包含
	 */
	public boolean containsVariable(String name, String matchee) {
		if (matchee == null) {
			return false;
		}

		// name must equal a whole match; hasVariableName prefixes $ to a cell name for the same
		// comparison.
		for (Matcher vm = this.getMatcher(ReportConstants.PN_VARIABLE, matchee); vm.find();) {
			if (name.equals(vm.group())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 此方法判断给定字符串中是否有出现的单元格引用
	 * 
	 * @param matchee
	 *            指定的字符串
	 * @return true 有单元格引用, false 无单元格引用
	 */
	public boolean hasVariable(String matchee) {
		if (matchee == null) {
			return false;
		}
		return this.getMatcher(ReportConstants.PN_VARIABLE, matchee).find();
	}

	/**
	 * 此方法判断给定字符串中数目正好为1的单元格引用
	 * 
	 * @param matchee
	 *            指定的字符串
	 * @return true 有单元格引用, false 无单元格引用
	 */
	public boolean hasSingleVariable(String matchee) {
		if (matchee == null) {
			return false;
		}
		// Stops at the second match. Two matches, even of the same name, give false, and so does
		// none.
		Matcher m = this.getMatcher(ReportConstants.PN_VARIABLE, matchee);
		int l = 0;
		while (m.find()) {
			l++;
			if (l > 1)
				return false;
		}
		return l == 1;
	}

	/**
	 * On the first pass the group name is kept as given; a null name is read by getRange as
	 * $CURRENT. After n missed passes it starts from the named dynamic, or from the parent dynamic
	 * when the name is unknown. It then climbs parents until it has passed n CompiledDynamic
	 * levels. Example: compileCount 1 in dynamic D, whose parent is dynamic P, gives $P; running
	 * out of parents gives $ALL.
	 */
	private String resolveContextName(String contextName, CompiledDimension compiledDimension, String defaultContextName) {
		if (this.compileCount == 0)
			return contextName;
		CompiledContext context = compiledDimension.getDynamic(contextName == null ? defaultContextName : contextName);
		if (context == null)
			context = compiledDimension.getParentDynamic();
		int cc = 0;
		while (context != null && cc < this.compileCount) {
			context = context.getParent();
			if (context instanceof CompiledDynamic)
				cc++;
		}
		if (context != null)
			return "$" + context.getName();
		else
			return "$ALL";
	}

	/**
	 * 此方法将扩展出现在计算表达式中的单元格引用
	 * 
	 * @param doc
	 *            DOM文档(dataset)
	 * @param matchee
	 *            计算表达式
	 * 
	 * @return 完全扩展后的计算表达式
	 * @throws ReportTransformException
	 */
	private String expandSummary(Element doc, String matchee) throws ReportTransformException {
		String hgroup = this.resolveContextName(this.entity.getAttributeValue("h-group"), this.xDimension, "$CURRENT");
		String vgroup = this.resolveContextName(this.entity.getAttributeValue("v-group"), this.yDimension, "$CURRENT");
		boolean vacc = "true".equals(this.entity.getAttributeValue("v-acc"));
		boolean hacc = "true".equals(this.entity.getAttributeValue("h-acc"));

		IndexRange hr = null, vr = null;

		// Ranges are computed only once a match needs them, then reused for both the aggregate
		// step and the cell-reference step.
		Matcher afm = this.getMatcher(ReportConstants.PN_SUMMARY, matchee);
		String expanded = matchee;
		while (afm.find()) {
			hr = hr == null ? this.getRange(this.xDimension, hgroup, this.column, hacc) : hr;
			vr = vr == null ? this.getRange(this.yDimension, vgroup, this.row, vacc) : vr;

			String key = afm.group();
			Object substitute = null;
			// Only the first non-null capture group is used. Its index selects the function (the
			// STAT_ constants), and the group after it carries the optional ,TRUE flag passed as
			// groupable.
			for (int i = 1; i < 10; i++) {
				String v = afm.group(i);
				if (v == null) {
					continue;
				}

				AggregateFunction af = new AggregateFunction(i, v);
				boolean groupable = ",TRUE".equalsIgnoreCase(afm.group(i + 1));
				substitute = af.evaluate(doc, hr.start, hr.end, vr.start, vr.end, Boolean.valueOf(groupable));

				// A handled result replaces every occurrence of the whole call text. A null
				// result, from a pending sum, leaves the call in place with calced already false.
				// An unhandled call means a pending cell in average, max or min, and the original
				// expression is returned unchanged.
				if (af.isHandled()) {
					if (substitute != null) {
						expanded = expanded.replace(key, (String) substitute);
					}
					break;
				}

				this.calced = false; // 没有计算此表达式
				return matchee;
			}

		}

		// 替换单元格之间的引用
		Matcher cm = this.getMatcher(ReportConstants.PN_CELL, expanded);
		StringBuffer replaced = new StringBuffer();
		boolean appended = false;
		boolean fullcalced = true;
		while (cm.find()) {
			appended = true;
			hr = hr == null ? this.getRange(xDimension, hgroup, column, hacc) : hr;
			vr = vr == null ? this.getRange(yDimension, vgroup, row, vacc) : vr;

			String substitute = this.lookupCellValue(cm.group(), hr.start, hr.end, vr.start, vr.end);
			// Pending references come back as "\$name", so appendReplacement writes a literal
			// "$name" for the next pass. Found values come back quoted and are written as they are.
			cm.appendReplacement(replaced, substitute);

			if (!this.calced)
				fullcalced = false;
		}
		cm.appendTail(replaced);
		// fullcalced also turns false when the aggregate step has already cleared calced. With no
		// reference at all, replaced equals expanded.
		if (!fullcalced) { // 表达式还未计算结束
			return replaced.toString();
		} else if (appended) { // 替换了consolidation中的cell引用
			matchee = replaced.toString();
		} else { // 未替换consolidation中的cell引用
			matchee = expanded;
		}
		return matchee;
	}

	/**
	 * Ranges are inclusive dimension indices. null or $CURRENT spans the projection of the parent
	 * dynamic. $ACC runs from 0 to this dimension's index, $ALL covers the whole gathered result,
	 * and any other key names a dynamic whose projection is used. If nothing is found, start stays
	 * Integer.MAX_VALUE and end Integer.MIN_VALUE, so scanning loops run zero times. Example: $ALL
	 * with 10 results gives 0..9.
	 */
	private IndexRange getRange(CompiledDimension cd, String key, int dimIndex, boolean accumulated) {
		HashMap<String, IndexRange> locRangeCache = this.rangeCache.get(cd);
		if (locRangeCache != null) {
			IndexRange ir = locRangeCache.get(key);
			if (ir != null)
				return ir;
		} else {
			locRangeCache = new HashMap<String, IndexRange>();
		}

		IndexRange range = new IndexRange();
		range.start = Integer.MAX_VALUE;
		range.end = Integer.MIN_VALUE;

		if (key == null || "$CURRENT".equals(key)) {
			CompiledDynamic cc = cd.getParentDynamic();
			if (cc != null) {
				List<CompiledDimension> projection = cc.getCompiledProjection();
				if (projection.size() > 0) {
					range.start = projection.get(0).getDimensionIndex();
					range.end = projection.get(projection.size() - 1).getDimensionIndex();
				}
			}
		} else if ("$ACC".equals(key)) {
			range.start = 0;
			range.end = cd.getDimensionIndex();
		} else if ("$ALL".equals(key)) {
			range.start = 0;
			range.end = cd.getCompiledGather().resultSize() - 1;
		} else {
			CompiledDynamic cc = cd.getDynamic(key);
			if (cc != null) {
				List<CompiledDimension> projection = cc.getCompiledProjection();
				if (projection.size() > 0) {
					range.start = projection.get(0).getDimensionIndex();
					range.end = projection.get(projection.size() - 1).getDimensionIndex();
				}
			}
		}
		if (accumulated) {
			range.end = cd.getDimensionIndex();
		}
		// Empty ranges are cached too.
		locRangeCache.put(key, range);
		this.rangeCache.put(cd, locRangeCache);
		return range;
	}

	/**
	 * The first character of the reference is dropped to get the cell name, and the first cell
	 * with that name in the range decides. A final cell gives its value, with null as empty text,
	 * quoted for appendReplacement. A pending cell gives \$name and clears calced. When no such
	 * cell exists, refNotFound is also set, so the next pass widens the group.
	 */
	private String lookupCellValue(String cellRef, int startx, int endx, int starty, int endy) {
		boolean foundCell = false;
		String cellValref = cellRef.substring(1);

		for (int i = startx; i <= endx; i++) {
			for (int j = starty; j <= endy; j++) {
				CompiledCell theCell = this.sheet.getCompiledCell(i, j);
				if (theCell == null || !cellValref.equals(theCell.name))
					continue;

				foundCell = true;
				if (theCell.calced)
					return Matcher.quoteReplacement(theCell.getValue() == null ? "" : theCell.getValue());
				this.calced = false;
				return "\\$" + cellValref;
			}
		}

		if (!foundCell) {
			this.calced = false;
			this.refNotFound = true;
			return "\\$" + cellValref;
		} else {
			return "";
		}
	}

	/**
	 * vars hold matches with their leading $, so the plain cell name is prefixed before comparing.
	 */
	private boolean hasVariableName(String name, String[] vars) {
		if (vars.length == 0)
			return false;
		name = '$' + name;
		for (int i = 0; i < vars.length; i++) {
			if (name.equals(vars[i]))
				return true;
		}
		return false;
	}

	/**
	 * Inclusive bounds; start greater than end means an empty range.
	 */
	private class IndexRange {
		public int start, end;

		public IndexRange() {
		}
	}

	/**
	 * One aggregate call: function is the capture group index from the summary pattern, and
	 * variables are the references found once in its argument.
	 */
	private class AggregateFunction {
		private int function;
		private String argument;
		private String[] variables;
		private boolean handled;

		public AggregateFunction(int function, String argument) {
			super();
			this.function = function;
			this.argument = argument;
			this.variables = getVariable(this.argument);
		}

		public boolean isHandled() {
			return this.handled;
		}

		/**
		 * handled starts true; average, max and min clear it when a needed cell is pending. An
		 * unknown function index gives 0.
		 */
		public String evaluate(Element parent, int startx, int endx, int starty, int endy, Boolean groupable)
				throws ReportTransformException {
			this.handled = true;

			// function 为汇总表达式中匹配到的分组序号
			switch (this.function) {
				case ReportConstants.STAT_SUM :
					return sumValues(parent, startx, endx, starty, endy, groupable);
				case ReportConstants.STAT_AVG :
					return averageValues(parent, startx, endx, starty, endy, groupable);
				case ReportConstants.STAT_COUNT :
					return countValues(parent, startx, endx, starty, endy, groupable);
				case ReportConstants.STAT_MAX :
					return maxValues(parent, startx, endx, starty, endy);
				case ReportConstants.STAT_MIN :
					return minValues(parent, startx, endx, starty, endy);
				default :
					return "0";
			}
		}

		/**
		 * The argument must hold exactly one reference. Each non-empty value of a matching cell in
		 * the range is joined into text with +, and the addition is left to the later XPath
		 * evaluation. A pending cell clears calced and returns null while handled stays true. A
		 * range with no non-empty value gives 0.
		 */
		private String sumValues(Element parent, int startx, int endx, int starty, int endy, Boolean groupable)
				throws ReportTransformException {
			StringBuffer ret = new StringBuffer();
			StringBuffer sb = new StringBuffer();
			boolean bfirst = true;
			boolean firstSb = true;
			BigDecimal dret = new BigDecimal(0);
			for (int i = startx; i <= endx; i++) {
				String expr = this.argument;
				if (!hasSingleVariable(expr)) {
					throw new ReportTransformException("sum()函数只能有一个参数");
				}
				int count = 0;
				for (int j = starty; j <= endy; j++) {
					CompiledCell theCell = sheet.getCompiledCell(i, j);
					if (theCell == null || !hasVariableName(theCell.name, this.variables)) {
						continue;
					}
					if (!theCell.getCalced()) {
						CompiledCell.this.calced = false;
						return null;
					}
					String locVv = theCell.getValue();
					if (locVv != null && locVv.length() > 0) {
						expr = expr.replaceAll("\\$" + theCell.name + "(\\W*)", locVv + "$1");
						if (bfirst)
							bfirst = false;
						else
							sb.append("+");
						count++;
						dret = dret.add(new BigDecimal(locVv));
						sb.append(locVv);
					}
					// Once one column has given more than 500 values, they are replaced in the
					// text by their BigDecimal sum; count restarts in each column.
					if (count > 500) {
						// 对数据分段运算防止一次运算数量过大
						sb.delete(0, sb.length());
						if (firstSb)
							firstSb = false;
						else
							ret.append("+");
						ret.append(dret);
						count = 0;
						dret = BigDecimal.valueOf(0);
					}

				}
			}
			if (sb.length() > 0) {
				ret.append("+");
				ret.append(sb);
			}
			return ret.length() > 0 ? ret.toString() : "0";
		}

		/** 求平均值 */
		private String averageValues(Element parent, int startx, int endx, int starty, int endy, Boolean groupable) {
			boolean isNotSpecial;
			boolean isFirst = true;
			String val = "";

			// When the argument has no reference, XPath sum()/count() is evaluated directly in the
			// y dimension context.
			String expr = convertXPathInContext(this.argument);
			if (!hasVariable(expr)) {
				return CompiledCell.this.yDimension.getDimensionContext().valueOf("sum(" + expr + ")/" + "count(" + expr
						+ ")");
			}

			// Otherwise the result is text of the form (v1+v2+...) div n, with each value
			// evaluated by parent.valueOf and written as a BigDecimal from a double. Empty values
			// are skipped, or taken as 0 when groupable. n counts every value when the first
			// cell's argument holds exactly one reference, and otherwise one per column. Example:
			// 2, 4 and empty, not groupable, give (2.0+4.0) div 2.
			int count = 0;
			StringBuffer sb = new StringBuffer("(");
			for (int i = startx; i <= endx; i++) {
				String firstExpr = sheet.getCompiledCell(startx, starty).convertXPathInContext(this.argument);
				isNotSpecial = true;
				if (hasSingleVariable(firstExpr)) {
					isNotSpecial = false;
				}
				boolean add = false;
				for (int j = starty; j <= endy; j++) {
					CompiledCell theCell = sheet.getCompiledCell(i, j);
					if (theCell == null || !hasVariableName(theCell.name, this.variables)) {
						continue;
					}
					// A pending cell clears handled, so expandSummary returns the whole expression
					// unchanged.
					if (!theCell.getCalced()) {
						handled = false;
						return null;
					}
					val = theCell.getValue();
					if (!"".equals(val) || groupable.booleanValue()) {
						if (!isNotSpecial) {// 表达中仅包含单个区域引用的情况
							count++;
						} else {
							if (!add) {
								count++;
							}
						}
						if ("".equals(val))
							val = "0";
						add = true;
						if (add) {
							BigDecimal dre = BigDecimal.valueOf(Double.valueOf(parent.valueOf(val)).doubleValue());
							if (isFirst)
								isFirst = false;
							else
								sb.append("+");
							sb.append(dre);
						}
					}
				}
			}

			sb.append(") div ").append(count);
			return sb.toString();
		}

		/** 求选定的个数 */
		private String countValues(Element parent, int startx, int endx, int starty, int endy, Boolean groupable)
				throws ReportTransformException {
			// The argument must hold exactly one reference. A matching cell counts when its value
			// is not empty text (a null value counts), or always when groupable; calced is not
			// checked. Example: 5, empty and 7 give 2, or 3 with ,TRUE.
			int count = 0;

			String expr = convertXPathInContext(this.argument);

			if (!hasSingleVariable(expr)) {
				throw new ReportTransformException("count()函数只能有一个参数");
			}

			for (int i = startx; i <= endx; i++) {
				for (int j = starty; j <= endy; j++) {
					CompiledCell theCell = sheet.getCompiledCell(i, j);
					if (theCell == null || !hasVariableName(theCell.name, this.variables)) {
						continue;
					}
					String ret = theCell.getValue();
					if (!"".equals(ret) || groupable.booleanValue()) {
						count++;
					}
				}
			}

			return String.valueOf(count);
		}

		/**
		 * When the argument has no reference, it is evaluated in the y dimension context once for
		 * each position in the range. Otherwise each matching cell's value is substituted for its
		 * $name, and the expression is evaluated with parent.valueOf. If every result parses as an
		 * int, the int maximum is returned: 3 and 7 give 7, while 3 and 7.5 give 7.5. No result
		 * gives Integer.MIN_VALUE as text.
		 */
		private String maxValues(Element parent, int startx, int endx, int starty, int endy) {
			double ret = -Double.MAX_VALUE;
			int iret = Integer.MIN_VALUE;
			String tmp;
			boolean intfmt = true;

			for (int i = startx; i <= endx; i++) {
				String expr = sheet.getCompiledCell(startx, starty).convertXPathInContext(this.argument);
				boolean needCalced = hasVariable(expr);
				for (int j = starty; j <= endy; j++) {
					CompiledCell theCell = sheet.getCompiledCell(i, j);
					if (!needCalced) {
						tmp = CompiledCell.this.yDimension.getDimensionContext().valueOf(expr);
						if (tmp != null) {
							ret = Math.max(ret, Double.parseDouble(tmp));
							if (intfmt)
								try {
									iret = Math.max(iret, Integer.parseInt(tmp));
								} catch (NumberFormatException e) {
									intfmt = false;
								}
						}
						continue;
					}
					if (theCell == null || !hasVariableName(theCell.name, this.variables)) {
						continue;
					}
					// A pending cell keeps the whole expression for a later pass.
					if (!theCell.getCalced()) {
						handled = false;
						return null;
					}
					// Each cell of the range is evaluated on its own.
					tmp = theCell.getValue();
					// The non-word characters captured after the name are put back behind the
					// value, so $a) with value 5 becomes 5).
					tmp = parent.valueOf(tmp == null ? expr : expr.replaceAll("\\$" + theCell.name + "(\\W*)", tmp + "$1"));
					ret = Math.max(ret, Double.parseDouble(tmp));
					if (intfmt)
						try {
							iret = Math.max(iret, Integer.parseInt(tmp));
						} catch (NumberFormatException e) {
							intfmt = false;
						}
				}
			}
			return intfmt ? String.valueOf(iret) : String.valueOf(ret);
		}

		/**
		 * Same as maxValues but takes the minimum; no result gives Integer.MAX_VALUE as text.
		 */
		private String minValues(Element parent, int startx, int endx, int starty, int endy) {
			double ret = Double.MAX_VALUE;
			int iret = Integer.MAX_VALUE;
			String tmp;
			boolean intfmt = true;

			for (int i = startx; i <= endx; i++) {
				String expr = sheet.getCompiledCell(startx, starty).convertXPathInContext(this.argument);
				boolean needCalced = hasVariable(expr);
				for (int j = starty; j <= endy; j++) {
					CompiledCell theCell = sheet.getCompiledCell(i, j);
					if (!needCalced) {
						tmp = CompiledCell.this.yDimension.getDimensionContext().valueOf(expr);
						if (tmp != null) {
							ret = Math.min(ret, Double.parseDouble(tmp));
							if (intfmt)
								try {
									iret = Math.min(iret, Integer.parseInt(tmp));
								} catch (NumberFormatException e) {
									intfmt = false;
								}
						}
						continue;
					}
					if (theCell == null || !hasVariableName(theCell.name, this.variables)) {
						continue;
					}
					// A pending cell keeps the whole expression for a later pass.
					if (!theCell.getCalced()) {
						handled = false;
						return null;
					}
					// Each cell of the range is evaluated on its own.
					tmp = theCell.getValue();
					tmp = parent.valueOf(tmp == null ? expr : expr.replaceAll("\\$" + theCell.name + "(\\W*)", tmp + "$1"));
					ret = Math.min(ret, Double.parseDouble(tmp));
					if (intfmt)
						try {
							iret = Math.min(iret, Integer.parseInt(tmp));
						} catch (NumberFormatException e) {
							intfmt = false;
						}
				}
			}
			return intfmt ? String.valueOf(iret) : String.valueOf(ret);
		}
	}

	/**
	 * Read by other cells and by aggregates to decide whether this cell's value is final.
	 */
	public boolean getCalced() {
		return this.calced;
	}

	public void setConvertorType(String type) {
		this.convertorType = type;
	}

	/**
	 * Both flags are true unless compile evaluated a visibility expression to something other than
	 * true.
	 */
	public Boolean getHVisible() {
		return Boolean.valueOf(hVisible);
	}

	public Boolean getVVisible() {
		return Boolean.valueOf(vVisible);
	}

	public String getColor() {
		return color;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getMainField() {
		return mainField;
	}

	public void setMainField(String mainField) {
		this.mainField = mainField;
	}

	public String getMainFieldValue() {
		return mainFieldValue;
	}

	public void setMainFieldValue(String mainFieldValue) {
		this.mainFieldValue = mainFieldValue;
	}

	public int getEditRowNum() {
		return editRowNum;
	}

	public void setEditRowNum(int editRowNum) {
		this.editRowNum = editRowNum;
	}

	/**
	 * Used by compile and getCellValueByRef to log evaluation failures together with the
	 * expression.
	 */
	static Logger LOG = Logger.getLogger(CompiledCell.class);

}
