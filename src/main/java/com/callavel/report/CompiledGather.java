/*
 * Collects the dimensions compiled for one gather, either columns (horizontal) or rows (vertical).
 * Each dimension gets a virtual position, and several dimensions can share one indented slot. In a
 * vertical gather, each added row also records its page-break, individual-table and keep-with-next
 * flags as strings in lists parallel to the dimension list. Name lookups strip a leading "$", and
 * resultSize also strips a path, before matching dimension names.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class CompiledGather extends CompiledTableContext{
	private boolean vertical;
	/**
	 * Maps each dimension to its virtual slot; several dimensions may share one slot.
	 */
	private HashMap<CompiledDimension,Integer> virtualPositions = new HashMap<CompiledDimension,Integer>();
	/**
	 * One past the highest virtual position added, or 0 while empty.
	 */
	private int virtualSize;
	private List<CompiledDimension> dimensions = new ArrayList<CompiledDimension>();
	/**
	 * Filled only by the row overload of addDimension, so these lists line up with dimensions only
	 * in a vertical gather.
	 */
	private List<String> pageBreaks    = new ArrayList<String>();
	private List<String> keepWithNext  = new ArrayList<String>();
	private List<String> individualTables = new ArrayList<String>();
	
	/**
	 * 初始化横向Gather
	 * 
	 * @param parent
	 * @param columns
	 */
	public CompiledGather(CompiledContext parent, TableColumns columns){
		// The constructor chosen fixes the direction that the addDimension overloads check.
		super(RESULT_GATHER,parent,columns);
		vertical = false;
	}
	
	/**
	 * 初始化纵向Gather
	 * 
	 * @param parent
	 * @param rows
	 */
	public CompiledGather(CompiledContext parent, TableRows rows){
		super(RESULT_GATHER,parent,rows);
		vertical = true;
	}
	/**
	 * 初始化纵向Gather
	 * 
	 * @param parent
	 * @param repeat
	 */
	public CompiledGather(CompiledContext parent, MultiRepeat repeat){
		super(RESULT_GATHER,parent,repeat);
		vertical = true;
	}
	
	@Override
	public List<CompiledDimension> getCompiledProjection(){
		List<CompiledDimension> list = new ArrayList<CompiledDimension>();
		list.addAll(dimensions);
		return list;
	}
	/**
	 * 返回缩进后的dimension维度, 虚拟维度数
	 * @return 
	 */
	public int virtualCount(){
		return virtualSize;
	}
	
	/**
	 * 返回缩进后的dimension维度, 虚拟维度顺序
	 * @param index
	 * @return
	 */
	public int virtualPos(int index){
		// index must be within dimensions; the position is looked up through that dimension.
		return virtualPositions.get(dimensions.get(index));
	}
	
	@Override
	public int resultSize() {
		return dimensions.size();
	}
	
	@Override
    public int resultSize(String id){
		if(id.indexOf("/")>=0){
			id = id.substring(id.lastIndexOf("/") + 1);
		}
		if(id.indexOf("$")>=0){
			id = id.substring(1);
		}
		int size = 0;
		for (CompiledDimension d : this.dimensions) {
			if (d.name.equals(id)) {
				size++;
			}
		}
		
		return size;
	}
	/**
	 * 返回
	 * @return
	 */
	public boolean isVertical(){
		return this.vertical;
	}
	
	public List<CompiledDimension> getDimensions(){
		return dimensions;
	}
	
	/**
	 * 返回分页标记，分页为true，不分为false，只对纵向使用
	 * @return
	 */
	public List<String> getPageBreaks(){
		return pageBreaks;
	}
	
	/**
	 * 返回是否独立建立table标记，是为true，不是为false，只对纵向使用
	 * @return
	 */
	public List<String> getIndividualTables(){
		return individualTables;
	}
	
	/**
	 * 返回是否连续行标记，是为true，不是为false，只对纵向使用
	 * @return
	 */
	public List<String> getKeepWithNext(){
		return keepWithNext;
	}
	
	/**
	 * @param dim
	 * @param virtualPosition
	 */
	public void addDimension(CompiledDimension dim,int virtualPosition){
		dimensions.add(dim);
		virtualPositions.put(dim, virtualPosition);
		// For example, positions 0, 0 and 2 leave virtualSize at 3.
		virtualSize = virtualPosition+1>virtualSize?virtualPosition+1:virtualSize;
	}
	
	/**
	 * The gather is its own enclosing gather.
	 */
	@Override
	public CompiledGather getCompiledGather(){
		return this;
	}

	/**
	 * 添加列纬度，在使用之前需要检测所在上下文是否纵向，如果纵向不得调用
	 * 
	 * @param parent
	 * @param column
	 * @param dimensionContext
	 * 
	 * @throws ReportTransformException 
	 */
	public void addDimension(CompiledContext parent, TableColumn column, Element dimensionContext, int virtualPosition) throws ReportTransformException{
		if (vertical) throw new ReportTransformException("不允许在纵向Gather中编译横向结果");
		// The new dimension's index is the position it is about to take in dimensions.
		addDimension(new CompiledDimension(parent,column,this.dimensions.size(),dimensionContext),virtualPosition);
	}
	
	/**
	 * 添加行纬度，在使用之前需要检测所在上下文是否横向，如果横向不得调用
	 * 
	 * @param parent
	 * @param row
	 * @param dimensionContext
	 * 
	 * @throws ReportTransformException 
	 */
	public void addDimension(CompiledContext parent, TableRow row, Element dimensionContext, int virtualPosition, Boolean pageBreak) throws ReportTransformException{
		if (!vertical) throw new ReportTransformException("不允许在横向Gather中编译纵向结果");
		addDimension(new CompiledDimension(parent,row,this.dimensions.size(),dimensionContext),virtualPosition);
		// String.valueOf turns a null pageBreak into "null".
		this.pageBreaks.add(String.valueOf(pageBreak));
		String individualTable = row.getAttributeValue("individualTable");
		// A missing individualTable attribute is stored as "false".
		this.individualTables.add(individualTable == null?"false":individualTable);
		
		String lastKeep = "false";
		int dex = parent.getEntity().getContents().size();
		// Every row except the last element of the parent's contents, compared by id, inherits the
		// parent's keep-with-next attribute, which defaults to "false". The last row always gets
		// "false".
		if(!row.getId().equals((parent.getEntity().getContents().getReportElement(dex-1)).getId())){
			lastKeep = parent.getEntity().getAttributeValue("keep-with-next","false");
		}
				
		this.keepWithNext.add(lastKeep);
	}
	
	public CompiledDimension getDimension(int index){
		return dimensions.get(index);
	}
	
	public List<CompiledDimension> getDimension(String name){
		if (name==null) return null;
		// Only one leading "$" is stripped. The result lists matching dimensions in insertion
		// order and is empty, not null, for a non-null name with no match.
		if (name.startsWith("$")) name = name.substring(1);
		List<CompiledDimension> dims = new ArrayList<CompiledDimension>();
		for (CompiledDimension d : dimensions){
			if (name.equals(d.name)){
				dims.add(d);
			}
		}
		return dims;
		
	}
}
