/*
 * Groups repeated child contexts, however deeply dynamics nest: its size is the sum of its
 * children's sizes and its dimension list is theirs joined in order.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组数据操作与上下文绑定,用于主子及交叉关系
 * 
 *
 */
public class CompiledDynamic extends CompiledTableContext{
	/**
	 * Its size and dimensions come only from its children, and every child must be a
	 * CompiledTableContext.
	 */
	public CompiledDynamic(CompiledContext parent,Repeat entity){
		super(RESULT_DYNAMIC,parent,entity);
	}
	/**
	 * 获得所有Dimension，无论dynamic多少层；
	 * 不处理隐藏等情况
	 */
	@Override
	public List<CompiledDimension> getCompiledProjection(){
		List<CompiledDimension> list = new ArrayList<CompiledDimension>();
		for(CompiledContext child : children){
			list.addAll(((CompiledTableContext)child).getCompiledProjection());
		}
		return list;
	}
	
	@Override
	public int resultSize() {
		int size = 0;
		for(CompiledContext child : children){
			size += ((CompiledTableContext)child).resultSize();
		}
		return size;
	}
	
	@Override
    public int resultSize(String id){
		// The id is cut to its last path step, and any "$" is dropped by removing the first
		// character. So "a/b/$row" becomes "row", and the count is the number of projected
		// dimensions with that name.
		if(id.indexOf("/")>=0){
			id = id.substring(id.lastIndexOf("/") + 1);
		}
		if(id.indexOf("$")>=0){
			id = id.substring(1);
		}
		int size = 0;
		for (CompiledDimension d : this.getCompiledProjection()) {
			if (d.name.equals(id)) {
				size++;
			}
		}
		
		return size;
	}
}
