/*
 * Renders an XSL-FO document to RTF with Apache FOP along the same path as the PDF converter: an
 * identity Saxon transform feeds the FO file into FOP, and the in-memory bytes are returned raw or
 * Base64-encoded into a root/document element. The DOM overload first serializes through
 * XReportXMLWriter with type "doc" into a temporary UTF-8 file. DocConvertor inherits all of this
 * and changes only the reported type.
 */
package com.callavel.report.convertor;

import com.callavel.common.Constants;
import com.callavel.report.DefaultConfigure;
import com.callavel.report.xml.XReportXMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.pdf.StreamCacheFactory;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.OutputFormat;

import java.util.Base64;

/**
 * xml文档转换RTF
 * 
 */
public class RTFConvertor extends XSL_FOConvertor {
	static Logger logger = Logger.getLogger(RTFConvertor.class);

	/**
	 * fo文档转换为rtf
	 */
	private byte[] renderRtf(File document, String fontPath) throws IOException, Exception {
		// Static FOP setting shared with the PDF converter and every other render in the JVM.
		StreamCacheFactory.setDefaultCacheToFile(true);
		FopFactory fopFactory = FopFactory.newInstance();
		if (!"".equals(fontPath)) {
			String fullPath = fontPath + Constants.SEPARATOR + getConfigFileName();
			// Here the configuration path is passed as given rather than turned into an absolute
			// path first.
			fopFactory.setUserConfig(fullPath);
		}
		// Created outside the try, so a failure here propagates without the RTF message wrapper.
		FOUserAgent userAgent = fopFactory.newFOUserAgent();
		userAgent.setFontBaseURL("file:" + fontPath + Constants.SEPARATOR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Fop fop = fopFactory.newFop("application/rtf", userAgent, out);
			TransformerFactory factory = new TransformerFactoryImpl();
			Transformer trans = factory.newTransformer();
			Source src = new StreamSource(document);
			Result res = new SAXResult(fop.getDefaultHandler());
			trans.transform(src, res);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("FO生成RTF文件失败", e);
		} finally {
			out.close();
		}
	}

	@Override
	public String getType() {
		return "rtf";
	}

	@Override
	public Document generateDocument(Document fo) {
		try {
			File temp = File.createTempFile("com.callavel.report.convertor.StreamCache-", ".temp");
			try {
				OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
				XReportXMLWriter xmlwriter = new XReportXMLWriter(fw, OutputFormat.createPrettyPrint());
				xmlwriter.setType("doc");
				try {
					xmlwriter.write(fo);
				} finally {
					// Closing flushes the writer so the temporary file is complete before
					// rendering reads it.
					xmlwriter.close();
				}
				return generateDocument(temp);
			} finally {
				temp.delete();
			}
		} catch (IOException e) {
			throw new RuntimeException("生成RTF文件失败", e);
		}
	}

	@Override
	public Document generateDocument(File doc) {
		try {
			Document document = DocumentFactory.getInstance().createDocument();
			// Same MIME Base64 line breaks as the PDF output.
			Base64.Encoder encoder = Base64.getMimeEncoder();
			String base64String = encoder.encodeToString(renderRtf(doc, DefaultConfigure.getInstance().getPath()));
			document.addElement("root").addElement("document").addText(base64String);
			return document;
		} catch (Exception e) {
			throw new RuntimeException(String.format("生成RTF文件失败，文件名：%s", doc.getAbsoluteFile()), e);
		}
	}

	@Override
	public byte[] generateByte(File doc) {
		try {
			return renderRtf(doc, DefaultConfigure.getInstance().getPath());
		} catch (Exception e) {
			throw new RuntimeException(String.format("生成RTF文件失败，文件名：%s", doc.getAbsoluteFile()), e);
		}
	}
}
