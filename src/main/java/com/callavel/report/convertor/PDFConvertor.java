/*
 * Renders an XSL-FO document to PDF with Apache FOP. A Saxon transformer with no stylesheet copies
 * the FO file unchanged into FOP's SAX handler, and the bytes collected in memory are either
 * returned as they are by generateByte or MIME Base64-encoded into a root/document element by
 * generateDocument(File). generateDocument(Document) first serializes the DOM to a temporary UTF-8
 * file and then takes the file path. Font configuration and the font base URL come from the path
 * held by DefaultConfigure.
 */
package com.callavel.report.convertor;

import com.callavel.common.Constants;
import com.callavel.report.DefaultConfigure;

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
import org.dom4j.io.XMLWriter;

import java.util.Base64;

/**
 * xml文档转换PDF
 * 
 */
public class PDFConvertor extends XSL_FOConvertor {
	static Logger logger = Logger.getLogger(PDFConvertor.class);

	/**
	 * fo文档转换为pdf
	 */
	private byte[] renderPdf(File document, String fontPath) throws IOException, Exception {
		// A static FOP setting, so it affects every later render in the JVM, not only this one.
		StreamCacheFactory.setDefaultCacheToFile(true);
		FopFactory fopFactory = FopFactory.newInstance();
		// An empty font path skips the user configuration, yet the font base URL below is still
		// set, to "file:" followed by the separator.
		if (!"".equals(fontPath)) {
			String fullPath = fontPath + Constants.SEPARATOR + getConfigFileName();
			fopFactory.setUserConfig(new File(fullPath).getAbsolutePath());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FOUserAgent userAgent = fopFactory.newFOUserAgent();
			userAgent.setFontBaseURL("file:" + fontPath + Constants.SEPARATOR);
			Fop fop = fopFactory.newFop("application/pdf", userAgent, out);
			// newTransformer() without a stylesheet gives an identity transform that only passes
			// the FO events to FOP.
			TransformerFactory factory = new TransformerFactoryImpl();
			Transformer transformer = factory.newTransformer();
			Source src = new StreamSource(document);
			Result res = new SAXResult(fop.getDefaultHandler());
			transformer.transform(src, res);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("FO生成PDF文件失败", e);
		} finally {
			out.close();
		}
	}

	@Override
	public String getType() {
		return "pdf";
	}

	@Override
	public Document generateDocument(Document doc) {
		try {
			File temp = File.createTempFile("com.callavel.report.convertor.StreamCache-", ".temp");
			try {
				OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
				XMLWriter xmlwriter = new XMLWriter(fw, OutputFormat.createPrettyPrint());
				try {
					xmlwriter.write(doc);
				} finally {
					// Closing flushes the writer so the file is complete before it is rendered.
					xmlwriter.close();
				}
				return generateDocument(temp);
			} finally {
				// Runs after rendering has read the file, whether it succeeded or threw.
				temp.delete();
			}
		} catch (Exception e) {
			throw new RuntimeException("生成PDF文件失败", e);
		}
	}

	@Override
	public Document generateDocument(File doc) {
		try {
			Document document = DocumentFactory.getInstance().createDocument();
			// The MIME encoder breaks the output into lines of at most 76 characters.
			Base64.Encoder encoder = Base64.getMimeEncoder();
			String base64String = encoder.encodeToString(renderPdf(doc, DefaultConfigure.getInstance().getPath()));
			document.addElement("root").addElement("document").addText(base64String);
			return document;
		} catch (Exception e) {
			throw new RuntimeException(String.format("生成PDF文件失败，文件名：%s", doc.getAbsoluteFile()), e);
		}
	}

	@Override
	public byte[] generateByte(File doc) {
		try {
			return renderPdf(doc, DefaultConfigure.getInstance().getPath());
		} catch (Exception e) {
			throw new RuntimeException(String.format("生成PDF文件失败，文件名：%s", doc.getAbsoluteFile()), e);
		}
	}
}
