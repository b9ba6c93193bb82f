/*
 * Describes one field of an editable report dataset, tied to the sheet cell it was read from. The
 * constructor derives field and dataset IDs from their names through PinyinUtil and reads the edit
 * style and position from the cell's comment keys. Data type and size start at string and 32, and
 * the index and primary key flag stay unset until their setters are called.
 */
package com.callavel.report.edit;

import com.callavel.xls.Cell;

/**
 * 可编辑报表数据集中的字段对应的java类,如：名称、类型
 */
public class EditReportField {
	/**
	 * 字段对应的单元格
	 */
	private Cell cell;
	/**
	 * 字段ID、名称、编辑样式、位置，以及索引序号
	 */
	private String fieldID, fieldName,editType,position;
	/**
	 * Never assigned in this class, so it stays 0 until setIndex is called.
	 */
	private int index;
	/**
	 * 数据集ID、名称
	 */
	private String datasetID, datasetName;
	/**
	 * 是否主键
	 */
	private boolean pk;
	/**
	 * 字段数据类型、大小
	 */
	private String dataType = "string";
	private int dataSize = 32;

	public EditReportField(Cell cell, String datasetName, String fieldName) {
		this.cell = cell;
		this.datasetName = datasetName;
		this.fieldName = fieldName;
		// IDs are the names abbreviated by translateStringFirst2: a name made of two dictionary
		// characters whose readings start with z and w becomes fZW as a field ID and R_ZW as a
		// dataset ID.
		this.fieldID = PinyinUtil.translateStringFirst2(EditReportConstants._FIELD_PREFIX, this.fieldName);
		this.datasetID = PinyinUtil.translateStringFirst2(EditReportConstants._TABLE_PREFIX, this.datasetName);
		String editStyle = this.cell.getValueByComment(EditReportConstants._EDIT_STYLE);
		String positionValue = this.cell.getValueByComment(EditReportConstants._POSITION);
		if(editStyle!=null){
			this.editType = editStyle;
		}
		if(positionValue!=null){
			this.position = positionValue;
		}
	}

	public String getEditType() {
		return editType;
	}

	public void setEditType(String editType) {
		this.editType = editType;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Cell getCell() {
		return cell;
	}

	public void setCell(Cell cell) {
		this.cell = cell;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFieldID() {
		return fieldID;
	}

	public void setFieldID(String fieldID) {
		this.fieldID = fieldID;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isPK() {
		return pk;
	}

	public void setPK(boolean pk) {
		this.pk = pk;
	}

	public String getDatasetID() {
		return datasetID;
	}

	public void setDatasetID(String datasetID) {
		this.datasetID = datasetID;
	}

}
