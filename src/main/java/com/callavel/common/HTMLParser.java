/*
 * Turns an HTML string into a dom4j document by letting Swing's HTML parser drive callbacks that
 * build the tree. parseHtml creates one parser per call, sets the image prefix and feeds the
 * trimmed text through ParserDelegator. The callbacks share currentElement as a cursor: start tags
 * append a child and move into it, end tags move back to the parent, simple tags append a leaf
 * without moving, and text goes into whatever element is open. Comments and parser errors are
 * dropped.
 */
package com.callavel.common;

import java.io.StringReader;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * HTML转换为XML的解析器
 */
public class HTMLParser extends HTMLEditorKit.ParserCallback {
	static Logger logger = Logger.getLogger(HTMLParser.class);
	private Document doc;
	/**
	 * Cursor at the innermost open element; null until the first start tag, which becomes the
	 * document root.
	 */
	private Element currentElement;
	private String imageBaseUrl;
	
	HTMLParser(){
		this.doc = DocumentHelper.createDocument();
	}
	
	public Document getDoc(){
		return doc;
	}
	
	public void handleText(char[] data, int pos) {
		try{
			// Text arriving before any start tag has no element to go into; the resulting
			// exception is logged and the text is dropped.
			this.currentElement.addText(String.valueOf(data));
		}catch(Exception e){
			logger.warn("分析HTML的文本信息失败", e);
		}
	}

	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
		if(this.currentElement != null){
			this.currentElement = this.currentElement.addElement(tag.toString());
		}else{
			this.currentElement = this.doc.addElement(tag.toString());
		}
		addAttributes(this.currentElement, attrSet);
	}
	
	private void addAttributes(Element element, MutableAttributeSet attrSet){
		Enumeration e = attrSet.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement().toString();
			HTML.Attribute attr = HTML.getAttributeKey(name);
			// Names that Swing does not recognise as HTML attributes keep an empty value.
			String value = "";
			if(attr != null){
				value = attrSet.getAttribute(attr).toString();
			}
			// Only src on img gets the prefix, e.g. base "img/" and src "a.png" give "img/a.png".
			if("img".equalsIgnoreCase(element.getName()) && "src".equalsIgnoreCase(name)){
				value = imageBaseUrl + value;
			}
			element.addAttribute(name, value);
		}
		
	}

	public void handleEndTag(HTML.Tag tag, int pos) {
		this.currentElement = this.currentElement.getParent();
	}

	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
		addAttributes(this.currentElement.addElement(tag.toString()), attrSet);
	}

	public void handleComment(char[] data, int pos) {
	}

	public void handleError(String errorMsg, int pos) {
	}
	
	public static Document parseHtml(String html, String imageBaseUrl){
		try {
			StringReader isr=new StringReader(html.trim());
			ParserDelegator delegator=new ParserDelegator();
			HTMLParser parser = new HTMLParser();
			parser.setImageBaseUrl(imageBaseUrl);
			// The third argument makes the delegator ignore charset declarations inside the HTML,
			// since the input is already a string.
			delegator.parse(isr, parser, true);
			return parser.getDoc();
		} catch (Exception ex) {
			// Any failure is rethrown unchecked, with the whole HTML text in the message.
			throw new RuntimeException("分析HTML信息失败，HTML："+html, ex);
		}
	}

	private void setImageBaseUrl(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}
}
