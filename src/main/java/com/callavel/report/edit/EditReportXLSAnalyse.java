/*
 * Scans the first worksheet of a report workbook to collect its editable datasets, and can rewrite
 * the sheet's expressions into ID form. analyse walks the rows with a begin/end state: rows from
 * one holding begin up to the one before end are records, read at the columns of fields already
 * registered from rows above, while all other rows are searched for dataset.field expressions that
 * register fields. Datasets collect in datasetMap by name, created on demand by getDataset.
 * transformer overwrites cell values and comments in place, so analyse runs first when datasets
 * should carry the original names.
 */
package com.callavel.report.edit;

import com.callavel.xls.Cell;
import com.callavel.xls.Workbook;
import com.callavel.xls.Worksheet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.DocumentException;

public class EditReportXLSAnalyse {
	private int rowCount, colCount;
	private boolean recordRowActive = false;
	/**
	 * Row just above the current block's begin row, or -1 outside a block; while it is -1 the next
	 * record row looks up its dataset.
	 */
	private int recordRow = -1;
	private Worksheet sheet;
	private String currentDatasetName = null;
	private EditReportDataset currentDataset = null;
	private HashMap<String,EditReportDataset> datasetMap= new HashMap<String,EditReportDataset>();

	/**
	 * Parses the file at the given path with Workbook; on a caught error the trace is printed and
	 * the sheet stays null with zero counts, so analyse and transformer visit nothing.
	 */
	public EditReportXLSAnalyse(String excelXML){
		try (FileInputStream xlsFile = new FileInputStream(excelXML)) {
			Workbook workbook = new Workbook(xlsFile);
			this.sheet = workbook.getSheet(0);//仅支持单工作表
			this.colCount = sheet.getColCount();
			this.rowCount = sheet.getRowCount();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public EditReportXLSAnalyse(Workbook workbook){
		this.sheet = workbook.getSheet(0);//仅支持单工作表
		this.colCount = sheet.getColCount();
		this.rowCount = sheet.getRowCount();
	}
	
	public void analyse(){
		for (int r = 0; r < this.rowCount; r++) {
			// The state is updated before the branch, so the begin row is itself read as a record
			// and the end row goes to the ordinary branch.
			this.recordRowActive = updateRecordState(r, recordRowActive);
			if (recordRowActive) {//明细数据区
				// The dataset is named by expressions on the row above begin: begin on row 5 looks
				// at row 4.
				if (recordRow == -1) {// 记录行前一行，为数据集所在的行
					recordRow = r - 1;
					currentDatasetName = findDatasetName(recordRow);
					currentDataset = getDataset(currentDatasetName);
				}
				if(rowContains( r, "end")){
					recordRowActive=false;
					recordRow=-1;
					currentDatasetName=null;
					currentDataset=null;
				}
				// 获取记录行内容
				ArrayList<String> currRecord = new ArrayList<String>();
				// One entry per registered field, in field order, read from that field's column;
				// missing cells and cells reading begin or end (case ignored, not trimmed) become
				// null, keeping records aligned with the field list.
				for(int f=0;f<currentDataset.getFieldList().size();f++){
					EditReportField field = currentDataset.getFieldList().get(f);
					int col = field.getCell().getColNum();
					Cell cell = sheet.getCell(r, col);
					if (cell != null) {
						String v = cell.getValue();
						if (v!= null && !v.equalsIgnoreCase("end") && !v.equalsIgnoreCase("begin"))
							currRecord.add(v);
						else 
							currRecord.add(null);
					}
					else
						currRecord.add(null);
				}
				getDataset(currentDatasetName).getRecordList().add(currRecord);
			} else {
				// Outside a record block, so the next begin row looks up its own dataset.
				recordRow = -1;
				for (int c = 0; c < this.colCount; c++) {
					Cell cell = sheet.getCell(r, c);
					//非方格子里面的文字不进行处理
					if(cell==null){
						continue;
					}
					//值为空
					String cellValue = cell.getValue();
					if(cellValue==null||cellValue.equals("")){
						continue;
					}
					// Comment keys choose the branch: with neither master key the cell is a detail
					// field, otherwise a master field that also configures its dataset.
					String isMaster = cell.getValueByComment(EditReportConstants._IS_MASTER_DATASET);
					String masterDS = cell.getValueByComment(EditReportConstants._MASTER_DATASET);
					String mainField= cell.getValueByComment(EditReportConstants._MAIN_FIELD);
					if (isMaster == null&&masterDS==null) {//明细表
						if (cellValue.indexOf(".") != -1) {
							// For "(emp.name)" or "emp.name" this gives emp and name; a digit-only
							// first part, as the 3 of 3.5, is skipped so numbers are not taken as
							// fields.
							String[] a = EditReportUtils.getRepeatFieldIDWithDataSet(cellValue).split("\\.");
							String dataset= a[0];
							String field  = a.length > 1 ? a[1] : null;
							// Text ending with a dot names no field.
							if(field != null && !EditReportUtils.isNumeric(dataset)){
								EditReportDataset edrds = getDataset(dataset);
								if (!edrds.containsField(field)) {
									System.out.println(dataset + "." + field);
									EditReportField edrf = new EditReportField(cell, dataset, field);
									edrds.getFieldList().add(edrf);
								}
							}
						}
					}
					else{//主表
						String[] a = EditReportUtils.getRepeatFieldIDWithDataSet(cellValue).split("\\.");
						String dataset= a[0];
						String field  = a[1];
						EditReportDataset rds = getDataset(dataset);
						// The flag is only ever set, never cleared; without a main-field key the
						// key name is null and translateStringFirst2 makes the key ID the empty
						// string.
						if(isMaster!=null) rds.setMasterData(true);
						rds.setPkFieldName(mainField);
						rds.setPkFieldID(PinyinUtil.translateStringFirst2(EditReportConstants._FIELD_PREFIX, mainField));
						rds.setDatasetName(dataset);
						rds.setDatasetID(PinyinUtil.translateStringFirst2(EditReportConstants._TABLE_PREFIX,dataset));
						if (!rds.containsField(field)) {
							System.out.println(dataset + "." +field);
							EditReportField rf = new EditReportField(cell, dataset,field);
							rds.getFieldList().add(rf);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates and stores an empty dataset on first request; within this class only the master
	 * branch of analyse fills in a name and ID, so detail-only datasets keep them null.
	 */
	private EditReportDataset getDataset(String dsn) {
		if (datasetMap.containsKey(dsn)) {
			return datasetMap.get(dsn);
		} else {
			EditReportDataset ds = new EditReportDataset();
			datasetMap.put(dsn, ds);
			return ds;
		}
	}
	
	/**
	 * Outside a block a begin row opens one; inside, an end row closes it and any other row keeps
	 * it open.
	 */
	private boolean updateRecordState(int r,boolean active){
		boolean f = false;
		if(!active){
			if(rowContains(r,"begin")){
				f=true;
			}
		}
		else{
			if(rowContains(r,"end")){
				f=false;
			}
			else{
				f=active;
			}
		}
		return f;
	}

	private boolean rowContains(int r, String cmp) {
		boolean f = false;
		for (int c = 0; c < this.colCount; c++) {
			Cell cell = sheet.getCell(r, c);
			if (cell!= null) {
				String v = cell.getValue();
				if (v != null) {
					if (v.trim().equalsIgnoreCase(cmp)) {
						f = true;
						break;
					}
				}
			}
		}
		return f;
	}

	/**
	 * Keeps the last match across the columns, or null if none; detail cells are split as raw
	 * text, master cells after extracting the parenthesised reference.
	 */
	private String findDatasetName(int r) {
		String dsn = null;
		for (int c = 0; c < this.colCount; c++) {
			Cell cell = sheet.getCell(r, c);
			if(cell==null){
				continue;
			}
			String cellValue = cell.getValue();
			if(cellValue==null||cellValue.equals("")){
				continue;
			}
			String isMaster = cell.getValueByComment(EditReportConstants._IS_MASTER_DATASET);
			String masterDS = cell.getValueByComment(EditReportConstants._MASTER_DATASET);
			if (isMaster == null&&masterDS==null) {
				if (cellValue.indexOf(".") != -1) {
					String[] a = cellValue.split("\\.");
					dsn = a[0];
				}
			}
			else{
				String[] a = EditReportUtils.getRepeatFieldIDWithDataSet(cellValue).split("\\.");
				dsn = a[0];
			}
		}
		return dsn;
	}
	
	/**
	 * Only cells with a dot whose text before the first dot is not digits-only are rewritten:
	 * detail references into datasetID.fieldID, the rest by keyword replacement and abbreviation.
	 */
	public void transformer(){
		for (int r = 0; r < this.rowCount; r++) {
			for (int c = 0; c < this.colCount; c++) {
				Cell cell = sheet.getCell(r, c);
				//非方格子里面的文字不进行处理
				if(cell==null){
					continue;
				}
				//值为空
				String cellValue = cell.getValue();
				if(cellValue==null||cellValue.equals("")){
					continue;
				}
				String ds = cellValue.split("\\.")[0];
				if(cellValue.indexOf(".")!=-1&&!EditReportUtils.isNumeric(ds)){
					String isMaster = cell.getValueByComment(EditReportConstants._IS_MASTER_DATASET);
					String masterDS = cell.getValueByComment(EditReportConstants._MASTER_DATASET);
					//明细表
					if (isMaster == null&&masterDS==null&&cellValue.indexOf(".select(")==-1&&cellValue.indexOf(".数据集(")==-1) {
						if (cellValue.split("\\.").length > 1) {
							String[] a = cellValue.split("\\.");
							String dataset= a[0];
							String field  = a[1];
							String datasetID =PinyinUtil.translateStringFirst2(EditReportConstants._TABLE_PREFIX, dataset);
							String fieldID   =PinyinUtil.translateStringFirst2(EditReportConstants._FIELD_PREFIX, field);
							cellValue = datasetID+"." +fieldID;
							cell.setValue(cellValue);
							String comment = cell.getComment();
							// A cell without a comment ends up with an empty one here, since
							// translateStringFirst2 returns "" for null.
							comment = PinyinUtil.translateStringFirst2("", comment);
							cell.setComment(comment);
						}
					}
					//主表
					else{//主表数据表达式转换为数据集设置
						// Keywords are replaced first because abbreviation would turn their
						// characters into initials that no longer match.
						cellValue = cellValue.replaceAll("数据集\\(", "select(");
						
						cellValue = cellValue.replaceAll("字段:", "field:");
						cellValue = cellValue.replaceAll("排序:升序", "order:ascending");
						cellValue = cellValue.replaceAll("排序:降序", "order:descending");
						cellValue = cellValue.replaceAll("类型:数值", "type:number");
						cellValue = cellValue.replaceAll("类型:文本", "type:text");
						// Adding R_ before abbreviating with an empty prefix makes these two names
						// come out as R_ plus initials, the same as IDs built with _TABLE_PREFIX.
						cellValue = cellValue.replaceAll("报表", "R_报表");
						cellValue = cellValue.replaceAll("指标", "R_指标");
						cellValue = PinyinUtil.translateStringFirst2("", cellValue);
						cell.setValue(cellValue);
						
						String comment = cell.getComment();
						// A cell without a comment keeps none.
						if (comment != null) {
							comment = comment.replaceAll("报表", "R_报表");
							comment = PinyinUtil.translateStringFirst2("", comment);
							cell.setComment(comment);
						}
					}
				}
			}
		}
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}

	public HashMap<String, EditReportDataset> getEditReportDatasetMap() {
		return datasetMap;
	}

	public void setEditReportDatasetMap(HashMap<String, EditReportDataset> datasetMap) {
		this.datasetMap = datasetMap;
	}

	public boolean isRecordRow() {
		return recordRowActive;
	}

	public void setRecordRow(boolean recordRow) {
		this.recordRowActive = recordRow;
	}

	public int getRecordRow() {
		return recordRow;
	}

	public void setRecordRow(int recordRow) {
		this.recordRow = recordRow;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public Worksheet getSheet() {
		return sheet;
	}

	public void setSheet(Worksheet sheet) {
		this.sheet = sheet;
	}


}
