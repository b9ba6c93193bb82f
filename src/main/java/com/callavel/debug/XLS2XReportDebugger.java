/*
 * Command-line tool that builds a report from an Excel file plus the data definitions of an
 * xreport file. main collects the data children of the xreport's window element marked
 * is-report="true", and addMapping turns their concept and relation children into a mapping tree
 * with one child per data name and one grandchild per relation field. Each mapping child then gets
 * an instance id built from the window and data names, and XLSTransformer.transform combines the
 * xls file with that mapping; the report is written pretty-printed in UTF-8. getElementName writes
 * generated names back into the xreport tree, so later lookups of the same element see the same
 * name.
 */
package com.callavel.debug;

import com.callavel.report.xls.XLSTransformer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * xls转换为报表调试工具
 *
 */
public class XLS2XReportDebugger {
	public static void main(String[] args) throws DocumentException, FileNotFoundException, IOException, SAXException{
        // Without the three arguments the usage text is printed and the tool stops.
        if(args.length < 3){
        	System.out.println("参数不正确，参数格式为：");
        	System.out.println("XLS2XReportDebugger xlsPath xreportPath reportPath");
        	return;
        }
        String xlsPath = args[0];
        String xreportPath = args[1];
        String reportPath = args[2];
        // Only the first window child of the root element is read.
        Element windowElement = new SAXReader().read(new InputStreamReader(new FileInputStream(xreportPath), "UTF-8")).getRootElement().element("window");
        List<Element> reportDatas = new ArrayList<Element>();
        for(Element data : (List<Element>)windowElement.elements("data"))
        	if("true".equals(data.attributeValue("is-report"))){
        		reportDatas.add(data);
        	}
        Document mappingDom = DocumentHelper.createDocument();
        mappingDom.addElement("mapping");
        addMapping(mappingDom.getRootElement(), reportDatas);
        for(Element data : reportDatas){
        	// Looking up by name gives an unnamed data element a random name; addMapping skipped
        	// such elements, so no mapping child is found and nothing is set.
        	Element dataMapping = mappingDom.getRootElement().element(getElementName(data));
        	// This overwrites the data-main id set by addMapping, e.g. window "w1" and data
        	// "orders" give "data-w1-orders-input-concept".
        	if(dataMapping != null)
        	dataMapping.addAttribute("id", generateDataInstanceID(data));
        }
        Document report = XLSTransformer.transform(xlsPath, mappingDom.getRootElement());
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(reportPath), "UTF-8");
        XMLWriter output = new XMLWriter(out, OutputFormat.createPrettyPrint());
        output.write(report);
        output.close();
        System.out.println("报表文件为：" + reportPath);
	}
	
	/**
	 * Returns the name attribute, or creates a random UUID name, stores it on the element and
	 * returns it, so repeated calls on one element agree.
	 */
	public static String getElementName(Element element){
    	String result = element.attributeValue("name");
    	if(result == null){
    		result = UUID.randomUUID().toString();
    		element.addAttribute("name", result);
    	}
    	return result;
    }	
	
	/**
	 * Data without a concept child or a name are skipped. Existing mapping children with the same name are
	 * reused, so duplicates merge and later attributes overwrite earlier ones.
	 */
	public static void addMapping(Element mapping, List<Element> xreportDatas){
		for(Element xreportData : xreportDatas){
			Element xreportConcept = xreportData.element("concept");
			String name = xreportData.attributeValue("name");
			if(xreportConcept == null || name == null) continue;	// 没有处理concept的情况
			String concept = xreportConcept.attributeValue("concept");
			List<Element> relations = (List<Element>)xreportConcept.selectNodes("relation");
			// The data name is evaluated as an XPath expression relative to mapping, which finds
			// an existing child element of that name.
			Element dataMapping = (Element)mapping.selectSingleNode(name);
			if(dataMapping == null)
				dataMapping = mapping.addElement(name);
			// e.g. name "orders" and concept "ns:Order" give id "data-main-orders-ns:Order" and
			// path "ns:Order".
			dataMapping.addAttribute("id", getConceptFullID(name, concept));
			dataMapping.addAttribute("path", concept);
			for(Element relation : relations){
				String path = relation.attributeValue("relation");
				String fieldName = getFieldName(path);
				Element fieldMapping = (Element)dataMapping.selectSingleNode(fieldName);
				if(fieldMapping == null)
					fieldMapping = dataMapping.addElement(fieldName);
				fieldMapping.addAttribute("path", path);
			}
		}
	}
	
	public static String getConceptFullID(String dataID, String concept){
		return String.format("data-main-%s-%s", dataID, concept);
	}
	
	public static String getFieldName(String path){
		// e.g. "ns:amount" gives "amount"; a path without a colon is returned whole, since indexOf
		// gives -1 and substring starts at 0.
		return path.substring(path.indexOf(":") + 1);
	}
	
	/**
	 * 根据element生成数据实例标识
	 */
	public static String generateDataInstanceID(Element element){
		// The window id is the parent's name, created if missing.
		Element parent = element.getParent();
		String windowID = getElementName(parent);
		String conceptType;
		if("true".equals(element.attributeValue("is-report"))){
			generateDataConcept(element);
			conceptType = "input-concept";
		}else{
			generateMainDataConcept(parent);
		    conceptType = "input-concept";
			Element mainData = generateMainData(parent);
			String mainDataType = mainData.attributeValue("type");
			if(mainDataType != null && mainDataType.equalsIgnoreCase("input"))
				conceptType = "input-concept";
		}
		String dataID = getElementName(element);
		// Both branches set "input-concept", so the result always has the form
		// data-<window>-<data>-input-concept.
		return "data-" + windowID + "-" + dataID + '-' + conceptType;
	}
	
	/**
	 * 根据data元素生成关联的概念
	 */
	public static String generateDataConcept(Element element){
		// Returns the trimmed concept attribute of the first concept child, or "" when the child
		// or the attribute is absent.
		String concept = "";
		Element conceptElement = element.element("concept");
		if(conceptElement != null){
			concept = conceptElement.attributeValue("concept");
			if(concept == null){
				concept = "";
			}
		}

		return concept.trim();
	}
	
	public static String generateMainDataConcept(Element element){
		Element mainData = generateMainData(element);
		return generateDataConcept(mainData); 
	}
	
	/**
	 * Returns the first data child whose name attribute is "main", or null when there is none.
	 */
	public static Element generateMainData(Element element){
		return (Element)element.selectSingleNode("data[@name='main']");
	}
}
