/*
 * Command-line tool that renders an XSL-FO file to PDF with FOP. Its three arguments are a base
 * directory holding fop.xconf and fonts, the FO input and the PDF output. A Saxon identity
 * transformer streams the FO file as SAX events into the default handler of a Fop bound to the
 * output stream, which writes the PDF as the events arrive.
 */
package com.callavel.debug;

import com.callavel.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.pdf.StreamCacheFactory;
import org.xml.sax.SAXException;

public class FO2PDF {
    public static void main(String[] args) throws SAXException, IOException{
    	String basePath = args[0];
        String inputPath = args[1];
        String outputPath = args[2];
        // Lets FOP cache stream data in temporary files rather than memory.
        StreamCacheFactory.setDefaultCacheToFile(true);
        
        FopFactory fopFactory = FopFactory.newInstance();
        // An empty base path skips the configuration file, leaving FOP defaults.
        if(!"".equals(basePath))
        	fopFactory.setUserConfig(basePath+Constants.SEPARATOR+"fop.xconf");
        OutputStream out = new FileOutputStream(new File(outputPath));

        try {
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            // The base path plus Constants.SEPARATOR becomes a file URL, so relative font paths
            // resolve inside the base directory.
            foUserAgent.setFontBaseURL("file:"+basePath+Constants.SEPARATOR); 
            Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);
            TransformerFactory factory = new TransformerFactoryImpl();
            Transformer transformer = factory.newTransformer(); // identity transformer
            File aFile = new File(inputPath);
            Source src = new StreamSource(aFile);
            Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);
        } catch (Exception e) {
            // Errors are printed and the method returns; the finally block still closes the
            // output.
            e.printStackTrace(System.err);
           return;
        } finally{
        	out.close();
        }
    }
}
