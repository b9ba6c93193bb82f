/*
 * Builds a report's content set and renders it into the output tree. While the report definition
 * is parsed, addElement turns each content or styles child into a node kept in contents. transform
 * later writes those nodes into a page sequence. For PDF output only, children positioned
 * report-before or report-after also become header or footer static content: their value text is
 * parsed for alignment and page-number markers, and the matching page region's extent is sized
 * from the resulting line count. The private helpers form one chain: addAlignedText chooses a
 * plain line or a three-cell table, addColumnSections fills the cells, addLines splits lines, and
 * addFormattedText expands page markers.
 */
package com.callavel.report;

import com.callavel.common.StringUtils;
import com.callavel.report.convertor.PDFConvertor;

import org.dom4j.Element;
import org.xml.sax.Attributes;

/**
 * 报表内容集合，包含Content与Styles元素
 */
public class ContentSet extends RDLElement {

	/**
	 * Holds the last styles child seen; a second styles element replaces it here, while both stay
	 * in contents.
	 */
	private Styles styles;

	ContentSet() {
		super("content-set");
	}

	@Override
	ReportElement addElement(String uri, String localName, String qName,
			Attributes attributes) throws ReportConstructException {
		// Only elements in the report definition namespace are accepted, and the URI is compared
		// without regard to case; any other name or namespace falls through to the exception
		// below.
		if ("http://www.callavel.com/RDL".equalsIgnoreCase(uri)) {
			if ("content".equals(localName)) {
				Content content = new Content();
				content.setParent(this);
				content.loadAttributes(attributes);
				contents.addReportElement(content);
				return content;
			} else if ("styles".equals(localName)) {
				styles = new Styles();
				styles.setParent(this);
				styles.loadAttributes(attributes);
				contents.addReportElement(styles);
				return styles;

			}
		}
		throw new ReportConstructException(uri, localName, qName, this);
	}

	@Override
	public short getNodeType() {
		return CONTENT_SET;
	}

	@Override
	Element transform(Element element, TransformContext context,
			Element addExtend) throws ReportTransformException {
		Convertor convertor = context.getConvertor();
		Element ps = convertor.addPageSequence(element);
		// The page sequence names the master page-sequence-master, so a master with that name must
		// exist in the layout master set for the output to resolve.
		ps.addAttribute("master-reference", "page-sequence-master");
		Element flow = null;
		// 仅在PDF转换时输出页眉、页脚的静态区域
		if (context.getConvertor() instanceof PDFConvertor) {
			// Each child's position is read with report-body as the fallback argument, so children
			// without a position attribute are skipped in this loop.
			for (ReportElement cnt : contents) {
				if (cnt.getAttributeValue("position", "report-body").equals("report-after")) {
					// Each footer child gets its own static-content in the after region, and its
					// block is centred in a fixed font family at 6pt before its value text is
					// parsed.
					flow = convertor.addStaticContent(ps);
					flow.addAttribute("flow-name", "xsl-region-after");
					Element bk = convertor.addBlock(flow);
					String text = cnt.getAttributeValue("value");
					bk.addAttribute("font-family", "宋体");
					bk.addAttribute("font-size", "6pt");
					bk.addAttribute("text-align-last", "center");
					// lineCount is 1 for plain text and the tallest column's line count for
					// aligned text; at 6pt per line, a two-line footer sets the region-after
					// extent to 12pt.
					int lineCount = addAlignedText(context, bk, text);
					// 根据内容行数计算出区域高度
					setExtentAt(context, element, "//fo:layout-master-set/fo:simple-page-master/fo:region-after",
							(lineCount * 6) + "pt");
					// After the parsed value text, the child's own transform also writes into the
					// same block.
					cnt.transform(bk, context, addExtend);
				} else if (cnt.getAttributeValue("position", "report-body").equals("report-before")) {
					flow = convertor.addStaticContent(ps);
					flow.addAttribute("flow-name", "xsl-region-before");
					Element bk = convertor.addBlock(flow);
					String text = cnt.getAttributeValue("value");
					bk.addAttribute("font-family", "宋体");
					bk.addAttribute("font-size", "6pt");
					bk.addAttribute("text-align-last", "center");
					int lineCount = addAlignedText(context, bk, text);
					// Mirrors the footer branch for the before region; the path starts with //, so
					// it searches the whole document that element belongs to.
					setExtentAt(context, element, "//fo:layout-master-set/fo:simple-page-master/fo:region-before",
							(lineCount * 6) + "pt");
					cnt.transform(bk, context, addExtend);
				}
			}
		}
		// The body flow is added after any static content, since XSL-FO places static-content
		// before the flow inside a page sequence; it receives every child in order, whatever its
		// position.
		flow = convertor.addFlow(ps);
		flow.addAttribute("flow-name", "xsl-region-body");
		int count = contents.size();
		for (int i = 0; i < count; i++) {
			contents.getReportElement(i).transform(flow, context, addExtend);
		}
		return ps;
	}

	@Override
	void prepareOutput(Element element) throws ReportTransformException {
	}

	public Styles getStyles() {
		return styles;
	}

	private int addFormattedText(TransformContext context, Element element, String text) {
		// "&P&14.&N+"
		String pgRegStr = "&[P,N]";
		for (String s : StringUtils.splitWithReg(text, pgRegStr)) {
			if (s.matches(pgRegStr)) {
				if (s.equals("&P")) {
					// &P becomes the running page number and &N a page-number citation; every
					// other piece is added as literal text.
					context.getConvertor().addPageNumber(element);
				} else if (s.equals("&N")) {
					context.getConvertor().addPageNumberCitation(element);
				}
			} else {
				element.addText(s);
			}
		}
		// Always reports one line, whatever the text holds, because line breaks are handled only
		// in addLines.
		return 1;
	}

	private int addLines(TransformContext context, Element element, String text, int lineCount, String aligned) {
		// Lines are separated by the literal text "&#10;", not by a newline character. The result
		// is the larger of this section's line count and the count passed in, so the row height
		// follows the tallest column. Text made only of separators splits to nothing and is
		// written centred into the cell block itself.
		String[] lines = text.split("&#10;");
		int newLineCount = lines.length;
		newLineCount = (newLineCount > lineCount ? newLineCount : lineCount);
		if (lines.length > 0) {
			for (int k = 0; k < lines.length; k++) {
				Element tmp = context.getConvertor().addBlock(element);
				tmp.addAttribute("font-family", "宋体");
				tmp.addAttribute("font-size", "6pt");
				tmp.addAttribute("text-align-last", aligned);
				addFormattedText(context, tmp, lines[k]);
			}
		} else {
			element.addAttribute("font-family", "宋体");
			element.addAttribute("font-size", "6pt");
			element.addAttribute("text-align-last", "center");
			addFormattedText(context, element, text);
		}
		return newLineCount;
	}

	/**
	 * Puts the three alignment sections into cells of a single-row table. Each marker takes the
	 * section after it as its text, or none when it is the last section. Starting pLine at 1
	 * keeps the result at least one line, and "&L a&#10;b&C x" gives 2.
	 */
	private int addColumnSections(TransformContext context, Element element, String text, String[] sections) {
		String alignStr = "&[L,C,R]";
		int pLine = 1;
		String aligned = "";
		Element tmp = null;
		Convertor convertor = context.getConvertor();
		// The table is added with no Table model, and one body with one row of height 14 holds all
		// three cells.
		Element tBody = convertor.addTableBody(convertor.addTable(element, null));
		//注意三列只使用一行坐标
		Element row = convertor.addTableRow(tBody, "14");
		// Cells are created left, centre, right in that order, so the columns stay in place even
		// when a section is absent and its block stays empty.
		Element leftText = convertor.addBlock(convertor.addTableCell(row, null, null));
		Element centerText = convertor.addBlock(convertor.addTableCell(row, null, null));
		Element rightText = convertor.addBlock(convertor.addTableCell(row, null, null));
		for (int i = 0; i < sections.length; i++) {
			// Only marker pieces act here, and text pieces are read through i + 1, so text before
			// the first marker is never used. A repeated marker such as "&C a&C b" writes both
			// sections into the centre cell.
			if (sections[i].matches(alignStr)) {
				String s = sections[i];
				if (s.equals("&L")) {
					aligned = "left";
					tmp = leftText;
				} else if (s.equals("&C")) {
					aligned = "center";
					tmp = centerText;
				} else if (s.equals("&R")) {
					aligned = "right";
					tmp = rightText;
				}
				// pLine carries the largest count so far into the next call.
				pLine = addLines(context, tmp, i + 1 < sections.length ? sections[i + 1] : "", pLine, aligned);
			}
		}
		return pLine;
	}

	private int addAlignedText(TransformContext context, Element element, String text) {
		// "&L&12prefn,posfixn&C&1122&R&P"
		String parts[] = StringUtils.splitWithReg(text, "&[L,C,R]");
		// Without an alignment marker the split yields one part and the text is written as a
		// single line; for example "Page &P" stays plain, while "&Lx&Ry" becomes a table.
		if (parts.length > 1) {
			return addColumnSections(context, element, text, parts);
		} else {
			return addFormattedText(context, element, text);
		}
	}

	private void setExtentAt(TransformContext context, Element parent, String path, String exp) {
		// The region is looked up in the output tree, and when it is missing the extent is simply
		// left unset.
		Element region = (Element) parent.selectSingleNode(path);
		if (region != null) {
			region.addAttribute("extent", exp);
		}
	}

	/**
	 * Each of the five predicates below compares this value to one fixed string, so at most one of
	 * them is true.
	 */
	public String getPosition() {
		return getAttributeValue("position", "report-body");
	}

	public boolean isStart() {
		return "report-start".equals(getPosition());
	}

	public boolean isEnd() {
		return "report-end".equals(getPosition());
	}

	public boolean isBefore() {
		return "report-before".equals(getPosition());
	}

	public boolean isAfter() {
		return "report-after".equals(getPosition());
	}

	public boolean isBody() {
		return "report-body".equals(getPosition());
	}

}
