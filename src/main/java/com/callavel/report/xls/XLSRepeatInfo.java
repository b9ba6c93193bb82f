/*
 * Describes one repeating report cell: the dataset its cell value names, whether it repeats
 * vertically (select, group) or horizontally (selectH, groupH), and its start/end range and spans.
 * Instances form a tree in which addChild links child to master and numbers levels from 1 at the
 * root. Link and filter settings travel with each node, with map conditions merged by AND. The
 * params array must be set through setParam before any of its four getters is called, since they
 * read its length.
 */
package com.callavel.report.xls;

import com.callavel.xls.Cell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//单元格重复信息
public class XLSRepeatInfo {
	private Cell cell;
	private String datasetName;
	private boolean select;
	private boolean selectH;
	private boolean group;
	private boolean groupH;
	private int start = 0;
	private int end = 0;
	private List<XLSRepeatInfo> children= new ArrayList<XLSRepeatInfo>();
	private XLSRepeatInfo master;
	private int level = 1;
	/**
	 * Holds whatever array setUsed supplies; this class neither creates nor reads it.
	 */
	private boolean[] used;
	private boolean alone = false;
	private String cellValue;
	/**
	 * Created lazily by addMember, so getMember returns null until the first member is added.
	 */
	private List<XLSRepeatInfo> members = null;
	private String[] params;
	private XLSRepeatInfo cross;
	private String linkCondition;
	private Map<String,String> mapCondition;
	private String linkMainDataset;

    /**
     * Both spans default to 1 and are only changed together through setSpan.
     */
    private int spanH = 1;
    private int spanV = 1;
	
	public XLSRepeatInfo(){
	}
	
	public XLSRepeatInfo(Cell cell){
		this.cell = cell;
        // The dataset name is derived from the cell's value here and again in setCell, so it
        // replaces any name given earlier through setDatasetName.
        datasetName = XLSTransUtils.getRepeatDataSetID(cell.getValue());
	}

    public int getSpan(boolean horizontal){
        return horizontal? this.spanH : this.spanV;
    }

    public void setSpan(int spanH, int spanV){
        this.spanH = spanH;
        this.spanV = spanV;
    }
	
	public String getLinkMainDataset() {
		return linkMainDataset;
	}
	public void setLinkMainDataset(String linkMainDataset) {
		this.linkMainDataset = linkMainDataset;
	}
	public Map<String,String> getMapCondition() {
		return mapCondition;
	}
	public void putMapCondition(String key,String value) {
		if(mapCondition==null) mapCondition = new HashMap<String,String>();
		String v = mapCondition.get(key);
		// An absent or empty entry is simply replaced, even by a null value.
		if(v==null||"".equals(v)) mapCondition.put(key, value);
		else {
			if(value!=null&&!"".equals(value)){
				// Later non-empty values are ANDed on unless already present as a substring: "a=1"
				// then "b=2" gives "a=1 and b=2", and adding "b=2" again leaves it unchanged.
				if(v.indexOf(value)==-1) mapCondition.put(key, v+" and "+value);
			}
			
		}
	}
	public String getLinkCondition() {
		return linkCondition;
	}
	public void setLinkCondition(String linkCondition) {
		this.linkCondition = linkCondition;
	}
	public XLSRepeatInfo getCross() {
		return cross;
	}
	public void setCross(XLSRepeatInfo cross) {
		this.cross = cross;
	}
	public String getFilterParam(){
		// Slots are positional: 0 filter, 1 sort, 2 condition, 3 display; a slot beyond the
		// array's length yields "".
		if(params.length>0) 
			return params[0];
		return "";
	}
	public String getSortParam(){
		if(params.length>1) 
			return params[1];
		return "";
	}
	public String getConditionParam(){
		if(params.length>2) 
			return params[2];
		return "";
	}
	public String getDisplayParam(){
		if(params.length>3) 
			return params[3];
		return "";
	}
	public void setParam(String[] params) {
		this.params = params;
	}
	public String getCellValue() {
		return cellValue;
	}
	public void setCellValue(String cellValue) {
		this.cellValue = cellValue;
	}
	public boolean isAlone() {
		return alone;
	}
	public void setAlone(boolean alone) {
		this.alone = alone;
	}
	public List<XLSRepeatInfo> getMember(){
		return members;
	}
	public void addMember(XLSRepeatInfo info){
		if(members==null) members = new ArrayList<XLSRepeatInfo>();
		members.add(info);
	}
	public boolean[] getUsed() {
		return used;
	}
	public void setUsed(boolean[] used) {
		this.used = used;
	}
	public void setLevel(int level){
		this.level = level;
	}
	public int getLevel(){
		return this.level;
	}
	public XLSRepeatInfo getMaster(){
		return master;
	}
	public void setMaster(XLSRepeatInfo master){
		this.master = master;
	}
	public void addChild(XLSRepeatInfo child){
		this.children.add(child);
		// Linking here keeps master and level consistent: a child of a level-1 root gets level 2,
		// its own children level 3.
		child.setMaster(this);
		child.setLevel(this.level+1);
	}
	public int getChildSize(){
		return this.children.size();
	}
	public boolean hasChild(){
		return this.children.size()>0;
	}
	public List<XLSRepeatInfo> getChildren(){
		return children;
	}
	public XLSRepeatInfo getChild(XLSRepeatInfo info){
		// Returns the list's own element equal to the argument, which can differ from the argument
		// itself if equals is overridden.
		int i = this.children.indexOf(info);
		if(i!=-1) return this.children.get(i);
		return null;
	}
	public XLSRepeatInfo getChild(String datasetName){
		return getChild(datasetName,false);
	}
	/**
	 * Searches depth-first: each child's name is checked, and with deep set its subtree is
	 * searched before the next sibling. The name must be non-null, as equals is called on it.
	 */
	public XLSRepeatInfo getChild(String datasetName,boolean deep){
		XLSRepeatInfo ret = null;
		for(XLSRepeatInfo child:this.children){
			if(datasetName.equals(child.getDatasetName())){
				ret = child;
				break;
			}else if(deep){
				ret = child.getChild(datasetName,true);
				if(ret!=null) break;
			}
		}
		return ret;
	}
	
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Copies only the cell, dataset name and the four repeat flags; tree links, range, spans and
	 * conditions stay as they were.
	 */
	public void assign(XLSRepeatInfo info){
		this.cell = info.getCell();
		this.datasetName = info.getDatasetName();
		this.select = info.isSelect();
		this.selectH = info.isSelectH();
		this.group = info.isGroup();
		this.groupH = info.isGroupH();
	}
	
	/**
	 * Resets the identity, flags, tree links and range, but leaves level, spans, params, members,
	 * conditions and the other settings untouched.
	 */
	public void clear(){
		this.cell = null;
		this.datasetName = null;
		this.select = false;
		this.selectH = false;
		this.group = false;
		this.groupH = false;
		this.children = new ArrayList<XLSRepeatInfo>();
		this.master = null;
		this.start = 0;
		this.end = 0;
	}
	
	public boolean isHRepeatCell(){
		return selectH||groupH;
	}
	
	public boolean isVRepeatCell(){
		return select||group;
	}
	
	public boolean isRepeatCell(){
		return isVRepeatCell()||isHRepeatCell();
	}
	
	public boolean isRepeatCell(boolean vertical){
		if(vertical) return isVRepeatCell();
		else return isHRepeatCell();
	}
	
	public Cell getCell() {
		return cell;
	}
	
	public void setCell(Cell cell) {
		this.cell = cell;
        datasetName = XLSTransUtils.getRepeatDataSetID(cell.getValue());
	}
	
	public String getDatasetName() {
		return datasetName;
	}
	
	public void setDatasetName(String id) {
		this.datasetName = id;
	}
	
	public boolean isSelect() {
		return select;
	}
	
	public void setSelect(boolean select) {
		this.select = select;
	}
	
	public boolean isSelectH() {
		return selectH;
	}
	
	public void setSelectH(boolean selectH) {
		this.selectH = selectH;
	}
	
	public boolean isGroup() {
		return group;
	}
	
	public void setGroup(boolean group) {
		this.group = group;
	}
	
	public boolean isGroupH() {
		return groupH;
	}
	
	public void setGroupH(boolean groupH) {
		this.groupH = groupH;
	}
	
}
