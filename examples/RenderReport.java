/*
 * Command-line example that reads a report definition from args[0] and XML data from args[1],
 * transforms them for the format in args[2], runs the convertor for that format, writes the file
 * to args[3] and prints that path.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import com.callavel.report.ConvertorManager;
import com.callavel.report.DefaultConfigure;
import com.callavel.report.ReportDocument;
import com.callavel.report.ReportReader;
import com.callavel.report.ReportTransformer;

/**
 * 库的调用示例：读取报表定义和报表数据，按格式渲染并写出最终文件
 * 
 * RenderReport reportPath dataPath format outputPath
 */
public class RenderReport {
	public static void main(String[] args) throws Exception {
		// With fewer than three arguments this fails with ArrayIndexOutOfBoundsException before
		// any file is read.
		String format = args[2];
		// FOP的配置文件所在的目录
		DefaultConfigure.getInstance().setPath("conf");
		ReportDocument report = new ReportReader().read(new File(args[0]));
		Document data = new SAXReader().read(new File(args[1]));
		Document output = ReportTransformer.transform(report, data, format);
		Document result = ConvertorManager.getInstance().CreateConvertor(format).generateDocument(output);
		// The stream is opened only after conversion, so a failure in reading or converting
		// creates no output file.
		OutputStream out = new FileOutputStream(args[3]);
		try {
			// PDF、RTF、xls为root/document中的Base64，fo和xhtml为XML文档本身
			if (result.selectSingleNode("/root/document") != null) {
				out.write(Base64.getMimeDecoder().decode(result.valueOf("/root/document")));
			} else {
				new XMLWriter(out).write(result);
			}
		} finally {
			out.close();
		}
		System.out.println(args[3]);
	}
}
