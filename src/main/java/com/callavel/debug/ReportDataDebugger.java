/*
 * Command-line tool that reads a report definition and a UTF-8 source data XML, runs
 * ReportDataTransformer on them with an initially empty xslts list, and writes the result
 * pretty-printed in UTF-8. Afterwards every document then held in that list is written to the
 * matching optional argument from the fourth on. Success prints the elapsed time and the output
 * paths.
 */
package com.callavel.debug;

import com.callavel.report.ReportDocument;
import com.callavel.report.ReportReader;
import com.callavel.report.data.ReportDataTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ReportDataDebugger {
	public static void main(String[] args) throws DocumentException, IOException, TransformerException, SAXException{
        // With fewer than three arguments the usage text is printed and the tool stops.
        if(args.length < 3){
        	System.out.println("参数不正确，参数格式为：");
        	System.out.println("ReportDataDebugger reportPath srcdataPath dstdataPath xlstFile1 xlstFile2......");
        	return;
        }
        String reportFile = args[0];
        String sourceFile = args[1];
        String targetFile = args[2];
        
		ReportReader reader = new ReportReader();
		ReportDocument report = reader.read(new File(reportFile));

		SAXReader xmlReader = new SAXReader();
		// The source is parsed as UTF-8, and the reader is closed even when parsing fails.
		InputStreamReader isr = new InputStreamReader(new FileInputStream(sourceFile), "UTF-8");
		Document source;
		try {
			source = xmlReader.read(isr);
		} finally {
			isr.close();
		}
		ArrayList<Document> xslts = new ArrayList<Document>();
		// The measured time covers only the transform.
		long t = System.currentTimeMillis();
    	Document result = ReportDataTransformer.transform(report, source, xslts);
        long t1 = System.currentTimeMillis();
        // FileOutputStream replaces any existing target file.
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8");
        XMLWriter output = new XMLWriter(out, OutputFormat.createPrettyPrint());
        output.write(result);
        output.close();
        System.out.println("数据转换完成，执行时间："+ (t1-t) + "毫秒");
        System.out.println("新数据文件为：" + targetFile);
        
        // Entry i goes to args[3+i]; e.g. with four arguments and two entries, entry 0 goes to
        // args[3] and entry 1 is not written.
        for(int i=0; i<xslts.size(); i++){
        	String xsltFile = null;
        	if(args.length>3+i){
        		xsltFile = args[3+i];
        	}
            
            if(xsltFile != null){
                out = new OutputStreamWriter(new FileOutputStream(xsltFile), "UTF-8");
                output = new XMLWriter(out, OutputFormat.createPrettyPrint());
                output.write(xslts.get(i));
                output.close();
                System.out.println("XSLT文件为：" + xsltFile);
            }
        }
	}
}
