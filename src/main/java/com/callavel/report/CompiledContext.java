/*
 * Builds the tree of compiled contexts for a report. Each node takes its name from its entity's
 * id, registers itself with its parent when it is constructed, and stores its depth. Lookups go by
 * name, either among direct children or, with a "$" prefix, down through the subtree.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.List;

public abstract class CompiledContext{
	//当前上下文的名称(TableContext中的id)
	String name;
	//上层上下文
	CompiledContext parent;
	//业务模型实体关联的编译过程写入的属性
	ReportElement entity;
	private short contextType;
	//当前层次的序号，根层次为0，直接子层次为1，子层次的子层次为2……
	int level = 0;
	/**
	 * Filled only through addChild, which each child's constructor calls on its parent, so the
	 * order is construction order.
	 */
	List<CompiledContext> children = new ArrayList<CompiledContext>();
	/**
	 * 当前节点可见性，只对节点自身有效
	 */
	Boolean visible;
	
	public CompiledContext(short contextType, CompiledContext parent, ReportElement entity) {
		this.contextType = contextType;
		this.parent = parent;
		this.entity = entity;
		// entity must not be null, because its id becomes the name that the lookups below compare.
		this.name = this.entity.id;
		if (this.parent!=null){
			this.level = this.parent.level + 1;
			this.parent.addChild(this);
		}
		this.visible = true;
	}
	
	public short getContextType(){
		return contextType;
	}
	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	public String getName(){
		return name;
	}
	public CompiledContext getParent(){
		return parent;
	}
	public ReportElement getEntity(){
		return entity;
	}
	public int getLevel(){
		return level;
	}
	public List<CompiledContext> getChildren(){
		return children;
	}
	public void addChild(CompiledContext child){
		children.add(child);
	}
	/**
	 *获得单个Dynamic子Context*
	 */
	public CompiledContext getSingleChild(String name){
		if (name==null) return null;
		for (CompiledContext c : children){
			if (name.equals(c.name)) return c;
		}
		return null;
	}
	/**
	 *获得子Dynamic子Contexts*
	 *$ALL表示所有直接子元素
	 */
	public List<CompiledContext> getChildren(String name){
		if (name==null) return null;
		// Returns the live child list itself, not a new list.
		if ("$ALL".equals(name)) return children;
		
		List<CompiledContext> childList = new ArrayList<CompiledContext>();
		for (CompiledContext c : children){
			// A matching child is taken without searching below it, while a non-matching child is
			// searched recursively. So "$row" also finds a "row" grandchild under a child named
			// "grp".
			if (name.equals("$"+c.name)){
				childList.add(c);
			}else{
				childList.addAll(c.getChildren(name));
			}
		}
		return childList;
	}
}
