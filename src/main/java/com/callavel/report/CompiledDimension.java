/*
 * Represents one compiled row or column of a table result and computes how many dimensions a span
 * expression covers. Span terms are resolved against the enclosing gather or against named
 * dynamics. Computed terms are evaluated as XPath on this dimension's element, after
 * convertXPathInContext has substituted the variable values. The table used for matching and
 * evaluation is found by walking up the parent chain to the nearest table context.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Dimension编译
 * 定位及显隐
 * 
 */
public class CompiledDimension extends CompiledTableContext{
	private boolean vertical;
	/**
	 * Position in the owning gather's dimension list at creation; CompiledGather passes its
	 * current size.
	 */
	private int dimensionIndex;
	/**
	 * Element that span XPath expressions are evaluated against.
	 */
	private Element dimensionContext;
	private String mainField;//个性化变量，用来辨别gather下的每个dimension中写表单的field
	private int editRowNum = -1;//个性化变量，用来辨别gather下gather的dimension中写表单的field所在行
	
	/**
	 * Returns the result table of the nearest CompiledTableContext, starting with context itself
	 * and then its ancestors, or null if there is none.
	 */
	private CompiledTable findTable(CompiledContext context){
		if (context!=null){
			if (context instanceof CompiledTableContext) {
				return ((CompiledTableContext) context).getResultTable();
			}
			return findTable(context.parent);
		}
		return null;
	}
	
	private Matcher matchPattern(Pattern pt,String target){
		return findTable(getParent()).getTransformContext().getMatcher(pt, target);
	}
	
	/**
	 * 初始化纵向Dimension
	 * 
	 * @param parent
	 * @param row
	 * @param dimensionIndex
	 * @param dimensionContext
	 */
	public CompiledDimension(CompiledContext parent, TableRow row, int dimensionIndex, Element dimensionContext){
		// Only vertical dimensions take mainField and editRowNum from the row.
		super(RESULT_DIMENSION,parent,row);
		vertical = true;
		this.dimensionIndex = dimensionIndex;
		this.dimensionContext = dimensionContext;
		this.mainField=row.getMainField();
		this.editRowNum=row.getEditRowNum();
		
	}
	
	/**
	 * 初始化横向Dimension
	 * 
	 * @param parent
	 * @param column
	 * @param dimensionIndex
	 * @param dimensionContext
	 */
	public CompiledDimension(CompiledContext parent, TableColumn column, int dimensionIndex, Element dimensionContext){
		// Horizontal dimensions leave mainField null and editRowNum at -1.
		super(RESULT_DIMENSION,parent,column);
		vertical = false;
		this.dimensionIndex = dimensionIndex;
		this.dimensionContext = dimensionContext;
	}
	
	@Override
	public List<CompiledDimension> getCompiledProjection() {
		// A dimension projects only onto itself, which is why its result size is 1.
		List<CompiledDimension> list = new ArrayList<CompiledDimension>();
		list.add(this);
		return list;
	}
	
	@Override
	public int resultSize() {
		return 1;
	}
	
	@Override
    public int resultSize(String id){
		return 1;
	}
	
	/**
	 * 返回
	 * @return
	 */
	public boolean isVertical(){
		return this.vertical;
	}
	
	public int getDimensionIndex(){
		return this.dimensionIndex;
	}
	
	public Element getDimensionContext(){
		return this.dimensionContext;
	}
	
	public void setDimensionContext(Element dimensionContext){
		this.dimensionContext = dimensionContext;
	}
	/**
	 * @param spanStr
	 * @return
	 */
	public int calculateSpanned(String spanStr){
		// Terms are joined by "+" and summed, and a null, blank or nonpositive total gives 1. With
		// a gather of three dimensions, "2+$ALL" gives 5, and "0" gives 1.
		if (spanStr==null || "".equals(spanStr.trim())) return 1;
		CompiledContext gather = this.getCompiledGather();
		int sp = 0;
		String[] contexts = spanStr.split("\\+");
		for (int i=0;i<contexts.length;i++){
			String parms=contexts[i].trim();
			if(parms.matches("^\\d+$")){//仅数字
				sp += Math.max(1, Integer.parseInt(parms));
			}else if("$ALL".equals(parms)){
				sp += this.getCompiledGather().resultSize();
			}else if(parms.indexOf("$")==-1 && !parms.matches("^\\d+$") && !ReportConstants.PN_REPEAT.matcher(parms).find()){//支持所有可计算字符串，不包括$、整数，repeat属性值
				String xpath = convertXPathInContext(parms);
				Object obj = findTable(gather).calculateXPathValue(xpath, dimensionContext, "0");
				try{
					String count="".equals(obj.toString())?"0":obj.toString();
					sp += Integer.valueOf(count); 
				}catch(Exception ex){
					sp += 0;
				}
			}else{//含有$
				// Collected in a set, so the same dimension reached through several contexts
				// counts once.
				Collection<CompiledDimension> groupDims = new HashSet<CompiledDimension>();
				String dimName[]=parms.split("\\.");
				// For "$a.b", children named "$b" are collected under the dynamic named by the
				// first part, or under the gather when that part is $ALL. Every dimension they
				// project is counted, and each child must be a CompiledTableContext.
				if(dimName.length==2){//$parent.$child格式
					CompiledContext pcc=null;
					if("$ALL".equals(dimName[0])){
						pcc=gather;
					}else{
						pcc=this.getDynamic(dimName[0]);
					}
					List<CompiledContext> cutted = pcc==null ? new ArrayList<CompiledContext>() : pcc.getChildren(dimName[1].startsWith("$")?dimName[1]:"$"+dimName[1]);
					for(CompiledContext dyn : cutted){
						groupDims.addAll(((CompiledTableContext)dyn).getCompiledProjection());
					}
				}else{//dymaic或者dimension形式
					// Any other form names a single dynamic whose projected dimensions are
					// counted; an unknown name adds nothing.
					CompiledDynamic dyn = this.getDynamic(parms);
					if (dyn!=null){
						groupDims.addAll(dyn.getCompiledProjection());
					}
				}
				
				sp += groupDims.size();
			}
		}
		
		return sp>0?sp:1;
	}
	
	/**
	 * Evaluates the whole expression as one XPath term, with no "+" splitting and no floor of 1.
	 * Null, blank, "$" terms, plain integers and repeat values give 0.
	 */
	public int calculateXPathSpanned(String spanStr) {
		if (spanStr == null || "".equals(spanStr.trim())) {
			return 0;
		}
		CompiledGather gather = this.getCompiledGather();
		int sp = 0;
		String parms = spanStr;
		if (parms.indexOf("$")!=-1||parms.matches("^\\d+$")||ReportConstants.PN_REPEAT.matcher(parms).find()) {
			return sp;
		} 
		String xpath = convertXPathInContext(parms);
		Object obj = findTable(gather).calculateXPathValue(xpath,dimensionContext, "0");
		try {
			String count = "".equals(obj.toString()) ? "0" : obj.toString();
			sp += Integer.valueOf(count);
		} catch (Exception ex) {
			sp += 0;
		}
		return sp;
	}
	
	/**
	 * 把xpath表达式转换为计算结果
	 * @param xpathExpr
	 * @return
	 */
	public String convertXPathInContext(String xpathExpr){
		String transformedExpr = xpathExpr;
		if (xpathExpr == null) return null;
		// Variables are found in the original expression while replacements go into the copy.
		// replaceAll swaps every occurrence, so later matches of the same name find nothing left
		// to replace.
		Matcher m = matchPattern(ReportConstants.PN_VARIABLE,xpathExpr);
		while (m.find()){
			String variableName = m.group();
			String value = getVariableValue(variableName);
			String type = getVariableType(variableName);
			if (value!=null){
				// A declared type of "String" forces quoting even for digit-only values. With no
				// declared type, digit-only values count as Number.
				if (type==null) type = value.matches("^\\d+$")?"Number":"String";
				// Numeric values go in bare and others are quoted: $n=5 gives 5, and $s=ab gives
				// 'ab' ("a'b" for a'b). Variables with no value stay unchanged.
				if (value.matches("^\\d+$") && !"String".equalsIgnoreCase(type)){
					// The name's first character is escaped for the regex, the word boundary keeps
					// $a out of $ab, and group 1 restores the non-word characters that follow it.
					transformedExpr = transformedExpr.replaceAll("\\"+variableName+"\\b(\\W*)",value + "$1");
				}else{
					String literal = value.indexOf('\'') == -1 ? "'" + value + "'" : "\"" + value + "\"";
					// quoteReplacement keeps "$" or "\" in the value from being read as group
					// references.
					transformedExpr = transformedExpr.replaceAll("\\"+variableName+"\\b(\\W*)",Matcher.quoteReplacement(literal) + "$1");
				}
			}
		}
		return transformedExpr;
	}
	
	public String getMainField(){
		return mainField;
	}
	
	public void setMainField(String mainField){
		this.mainField=mainField;
	}
	
	public int getEditRowNum(){
		return editRowNum;
	}
	
	public void setEditRowNum(int editRowNum){
		this.editRowNum=editRowNum;
	}
	
}
