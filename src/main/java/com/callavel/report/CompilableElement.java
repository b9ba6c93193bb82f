package com.callavel.report;

import org.dom4j.Element;

/**
 * Base for report elements that compile against a CompiledContext; only the abstract compile step
 * is added.
 */
public abstract class CompilableElement extends RDLElement{

	CompilableElement(String id) {
		super(id);
	}
	
	/**
	 * 编译
	 * @param transform
	 * @param context
	 * @param reportContext
	 * @param order 编译次序，执行本次编译序列号
	 * @param compileDescendant 是否编译子孙上下文
	 * @return 实际执行编译子孙上下文的结果
	 * @throws ReportTransformException
	 */
	public abstract int compile(TransformContext transform, 
			CompiledContext context, Element reportContext, int order,boolean compileDescendant) throws ReportTransformException;

}
