/*
 * Records vertical runs of cells, each stored as a copy of a cell list with a row range and a
 * column, and answers which run covers a given cell. Lookups go through getPosition, which scans
 * positions from the most recently added backwards, so a later run shadows an earlier one that
 * overlaps it. clear discards all runs.
 */
package com.callavel.report.xls;

import com.callavel.xls.Cell;

import java.util.ArrayList;
import java.util.List;

//单元格重复信息
public class ColumnRepeatInfo {
	List<List<Cell>> repeatLists = new ArrayList<List<Cell>>();
	List<IntTriple> positions = new ArrayList<IntTriple>();
	@SuppressWarnings("unchecked")
	public void addRepeatList(int row1,int row2,int col,List<Cell> cells){
		// The cell list must be an ArrayList, or the cast throws ClassCastException; storing the
		// clone means later changes to the caller's list do not alter the stored run.
		this.repeatLists.add((List<Cell>) ((ArrayList<Cell>) cells).clone());
		this.positions.add(new IntTriple(row1,row2,col));
	}
	public IntTriple getPosition(int row,int col){
		for(int i=this.positions.size()-1;i>=0;--i){
			IntTriple it = this.positions.get(i);
			// A run covers rows first (inclusive) to second (exclusive), but only columns strictly
			// right of third; for a run (2,5,1), cell (3,4) matches while (3,1) and (5,4) do not.
			if(col>it.third && row>=it.first && row<it.second){
				return it;
			}
		}
		return null;
	}
	/**
	 * 查询当前重复信息中指定单元格是否包含在其中
	 */
	public List<Cell> getRepeat(int row,int col){
		IntTriple it = getPosition(row,col);		
		if(it!=null)
			return this.repeatLists.get(this.positions.indexOf(it));
		else 
			return null;
	}
	/**
	 * 查询当前重复信息中指定单元格是否包含在其中
	 */
	public List<Cell> getRepeat(int row1,int row2,int col){
		// Rows row1 through row2-1 are tried in order, and the first row that falls in a run
		// returns that run.
		for(int i =row1;i<row2;++i){
			List<Cell> ls = getRepeat(i, col);
			if(ls!=null) return ls;
		}
		return null;
	}
	public void clear(){
		this.repeatLists = new ArrayList<List<Cell>>();
		this.positions = new ArrayList<IntTriple>();
	}
}
