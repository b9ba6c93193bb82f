/*
 * Keeps a map from output type to convertor class and creates a new convertor of the requested
 * type on each CreateConvertor call. The constructor first registers the classes of service
 * providers found through Service.providers. It then fills each built-in type still absent by
 * loading a class by name through the context class loader, so a provider's type takes precedence
 * over the built-in one. getInstance builds the single instance on first use.
 */
package com.callavel.report;

import com.callavel.common.Service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 报表生成扩展管理器
 */
public class ConvertorManager {
	static Logger logger = Logger.getLogger(ConvertorManager.class);
	private Map<String, Class<Convertor>> convertorClasses;
	private static ConvertorManager instance;

	ConvertorManager() {
		this.convertorClasses = new HashMap<String, Class<Convertor>>();
		registerProviders();
		registerDefaults();
	}

	/**
	 * 注册一个转换器实例
	 * 
	 * @param convertor
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void registerConvertor(Convertor convertor) {
		// A later provider with the same type replaces an earlier one; only the class is kept, and
		// the provider instance itself is not stored.
		convertorClasses.put(convertor.getType(), (Class) convertor.getClass());
	}

	private void registerProviders() {
		for (Iterator<?> it = Service.providers(Convertor.class, true); it.hasNext();) {
			registerConvertor((Convertor) it.next());
		}
	}

	/**
	 * 按类名注册缺省的转换器，类名可由系统属性指定
	 * 
	 * @param classname
	 * @param type
	 */
	private void registerConvertorClass(String classname, String type) {
		if (convertorClasses.get(type) == null) {
			// When this system property is set, its value is loaded for every type still missing;
			// otherwise the named class in the convertor package is used.
			String clzProp = System.getProperty("com.callavel.report.convertor",
					"com.callavel.report.convertor." + classname);
			try {
				@SuppressWarnings("unchecked")
				Class<Convertor> eleClz = (Class<Convertor>) Thread.currentThread().getContextClassLoader()
						.loadClass(clzProp);
				convertorClasses.put(type, eleClz);
			} catch (Exception e) {
				// A class that cannot be loaded stops construction, so getInstance throws as well.
				throw new RuntimeException(
						String.format("增加报表转换者失败，className：%s type：%s", classname, type), e);
			}
		}
	}

	private void registerDefaults() {
		registerConvertorClass("XSL_FOConvertor", "fo");
		registerConvertorClass("XHTMLConvertor", "xhtml");
		
		registerConvertorClass("PDFConvertor", "pdf");
		registerConvertorClass("DocConvertor", "doc");
		registerConvertorClass("ExcelConvertor", "xls");
		registerConvertorClass("RTFConvertor", "rtf");
		
		registerConvertorClass("PrintConvertor", "print");
		registerConvertorClass("PreviewConvertor", "preview");
	}

	/**
	 * 获取转换器管理器单件实例
	 */
	public static ConvertorManager getInstance() {
		if (instance == null)
			instance = new ConvertorManager();
		return instance;
	}

	/**
	 * 创建指定类型的报表转换者
	 * 
	 * @param type
	 */
	public Convertor CreateConvertor(String type) {
		// An unregistered type gives null here, and the call below then fails inside the try,
		// ending in the same RuntimeException.
		Class<Convertor> convertorClass = convertorClasses.get(type);
		try {
			// Class.newInstance needs an accessible no-argument constructor, and each call returns
			// a new object.
			return convertorClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(String.format("创建报表转换者失败，type：%s", type), e);
		}
	}

}
