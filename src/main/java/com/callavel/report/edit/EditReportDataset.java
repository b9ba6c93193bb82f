/*
 * Holds one dataset found in an editable report sheet: its ID and name, a master flag, the primary
 * key field ID and name, its fields in the order they were found, and the record rows read from
 * its detail block. EditReportXLSAnalyse fills it through the live lists the getters return,
 * building each record with one value per field at the same index as that field.
 */
package com.callavel.report.edit;

import java.util.ArrayList;

/**
 * 可编辑报表数据集对象。
 */
public class EditReportDataset {
	/**
	 * 数据集ID、名称
	 */
	private String datasetID, datasetName;
	/**
	 * 是否主数据表
	 */
	private boolean masterData = false;
	/**
	 * 数据集中字段列表
	 */
	private ArrayList<EditReportField> fieldList = new ArrayList<EditReportField>();
	/**
	 * 数据集中数据记录列表
	 */
	private ArrayList<ArrayList<String>> recordList = new ArrayList<ArrayList<String>>();
	/**
	 * 主数据表主键字段的ID、名称
	 */
	private String pkFieldID, pkFieldName;


	/**
	 * 判断数据集中是否已有同名字段（忽略大小写）
	 * 
	 * @param fieldName
	 * @return boolean
	 */
	public boolean containsField(String fieldName) {
		// Linear scan comparing names ignoring case; the argument must not be null since
		// equalsIgnoreCase is called on it, while null names in the list simply never match.
		boolean f = false;
		for (int i = 0; i < fieldList.size(); i++) {
			String name = fieldList.get(i).getFieldName();
			if (fieldName.equalsIgnoreCase(name)) {
				f = true;
				break;
			}
		}
		return f;
	}

	public String getDatasetID() {
		return datasetID;
	}

	public void setDatasetID(String datasetID) {
		this.datasetID = datasetID;
	}

	
	
	public String getDatasetName() {
		return datasetName;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	public ArrayList<ArrayList<String>> getRecordList() {
		return recordList;
	}

	public void setRecordList(ArrayList<ArrayList<String>> recordList) {
		this.recordList = recordList;
	}

	public ArrayList<EditReportField> getFieldList() {
		return fieldList;
	}

	public void setFieldList(ArrayList<EditReportField> fieldList) {
		this.fieldList = fieldList;
	}

	public boolean isMasterData() {
		return masterData;
	}

	public void setMasterData(boolean masterData) {
		this.masterData = masterData;
	}

	public String getPkFieldID() {
		return pkFieldID;
	}

	public void setPkFieldID(String pkFieldID) {
		this.pkFieldID = pkFieldID;
	}

	public String getPkFieldName() {
		return pkFieldName;
	}

	public void setPkFieldName(String pkFieldName) {
		this.pkFieldName = pkFieldName;
	}

}
