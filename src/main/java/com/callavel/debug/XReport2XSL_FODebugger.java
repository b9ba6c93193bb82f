/*
 * Command-line tool that renders a report definition with a source data file into an FO document
 * and saves it. testConvert loads log4j settings from conf/log4j.properties relative to the
 * working directory, reads the report and the UTF-8 source data, calls ReportTransformer.transform
 * with the given stylesheet name and writes the result pretty-printed in UTF-8, logging the time
 * of each of its three phases at debug level. It returns false when the target cannot be created
 * or written, while failures in reading or transforming propagate as exceptions. main times the
 * whole call and prints the outcome.
 */
package com.callavel.debug;

import com.callavel.report.ReportDocument;
import com.callavel.report.ReportReader;
import com.callavel.report.ReportTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XReport2XSL_FODebugger {
    static Logger logger = Logger.getLogger(XReport2XSL_FODebugger.class);
	public static boolean testConvert(String reportFile,String sourceFile, String targetFile, String styleSheet) throws Exception {
        // Logging is configured on every call, before the first timer starts.
        PropertyConfigurator.configure("conf/log4j.properties");
        long t = System.currentTimeMillis();
		ReportReader reader = new ReportReader();
		ReportDocument report = reader.read(new File(reportFile));

		SAXReader xmlReader = new SAXReader();
		InputStreamReader isr = new InputStreamReader(new FileInputStream(sourceFile), "UTF-8");
		Document source;
		try {
			source = xmlReader.read(isr);
		} finally {
			isr.close();
		}
        Document fo = null;
        // The first logged time covers reading both input files.
        long t1 = System.currentTimeMillis();
        logger.debug("执行时间："+ (t1-t) + "毫秒　" + "读取文件");

    	t=System.currentTimeMillis();
    	fo = ReportTransformer.transform(report, source, styleSheet);
        t1 = System.currentTimeMillis();
        logger.debug("执行时间："+ (t1-t) + "毫秒　" + "转换FO文件");

    	t=System.currentTimeMillis();
    	File f=new File(targetFile);
    	// A missing target file is created first; failure to create it returns false.
    	if(!f.exists()) try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		OutputStreamWriter out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
	        XMLWriter output = new XMLWriter(out, OutputFormat.createPrettyPrint());
	        output.write(fo);
	        output.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing again has no effect after output.close() succeeded, but releases the file
			// when writing failed midway.
			if (out != null)
				out.close();
		}
        t1 = System.currentTimeMillis();
        logger.debug("执行时间："+ (t1-t) + "毫秒　" + "保存FO文件");
        
        return true;
	}
	
	public static void main(String[] args) throws Exception{
        // Without the four arguments the usage text is printed and the tool stops.
        if(args.length < 4){
        	System.out.println("参数不正确，参数格式为：");
        	System.out.println("XReport2XSL_FODebugger reportPath srcdataPath dstPath type");
        	return;
        }
        String reportFile = args[0];
        String sourceFile = args[1];
        String targetFile = args[2];
        // The fourth argument, shown as type in the usage text, is passed to the transform as the
        // stylesheet name.
        String styleSheet = args[3];
        
        // This time covers the whole conversion, including log setup and file writing.
        long t = System.currentTimeMillis();
        // The completion messages print only when the target was written.
        if(!testConvert(reportFile, sourceFile, targetFile,  styleSheet)){
        	System.out.println("fo报表生成失败：" + targetFile);
        	return;
        }
        long t1 = System.currentTimeMillis();
        System.out.println("fo报表生成完毕，执行时间："+ (t1-t) + "毫秒");
        System.out.println("报表文件为：" + targetFile);
	}
}
