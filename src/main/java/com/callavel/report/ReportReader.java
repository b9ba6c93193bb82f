/*
 * Parses report XML into a ReportDocument with a Xerces SAX parser that has external general and
 * parameter entities and external DTD loading switched off. Every read overload ends in
 * read(InputSource), which installs a fresh ReportHandler as content handler, parses, and returns
 * the document the handler built; SAX and I/O errors are rethrown as ReportConstructException.
 * read(Element) first serializes the dom4j element to bytes and parses those.
 */
package com.callavel.report;

import org.apache.xerces.parsers.SAXParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 该类用于读取ReportDocument
 */

public class ReportReader {
	
	/**
	 * The same parser object serves every read on this instance; each call only swaps in a new
	 * content handler.
	 */
	private XMLReader parser = new SAXParser();

	/**
	 * setFeature throws a SAXException subtype when the parser does not recognize or support a
	 * feature, so construction can fail.
	 */
	public ReportReader() throws SAXException{
		// 禁止加载外部实体和外部DTD
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * 从inputSource中读取ReportDocument
	 * @param inputSource ReportDocument的数据源
	 *
	 */
	public ReportDocument read(InputSource inputSource) throws ReportConstructException {
		try {
			XMLReader xmlReader = getXmlReader();
			ReportHandler handler = new ReportHandler();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(inputSource);
			return handler.getReportDocument();
		} catch (SAXException e) {
			throw new ReportConstructException(e);
		} catch (IOException e) {
			throw new ReportConstructException(e);
		}
	}

	/**
	 * 从element中读取ReportDocument
	 * @param element ReportDocument的数据源
	 *
	 */
	public ReportDocument read(Element element) throws ReportConstructException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLWriter writer = new XMLWriter(baos);
		writer.write(element);
		// Closing flushes the writer so the byte array holds the complete serialized element
		// before it is parsed.
		writer.close();
		return read(new ByteArrayInputStream(baos.toByteArray()));
	}
	
	/**
	 * 从inputReader中读取ReportDocument
	 * @param inputReader ReportDocument的数据源
	 * 
	 */
	public ReportDocument read(Reader inputReader) throws ReportConstructException {
		return read(new InputSource(inputReader));
	}

	/**
	 * 从xmlIn中读取ReportDocument
	 * @param xmlIn ReportDocument的数据源
	 * 
	 */
	public ReportDocument read(InputStream xmlIn) throws ReportConstructException {
		return read(new InputSource(xmlIn));
	}

	/**
	 * 从file中读取ReportDocument
	 * @param file ReportDocument的数据源
	 * 
	 */
	public ReportDocument read(File file) throws ReportConstructException, FileNotFoundException {
		// A missing file fails here with FileNotFoundException, before any parsing starts.
		return read(new FileInputStream(file));
	}

	public XMLReader getXmlReader() {
		return parser ;
	}
}
