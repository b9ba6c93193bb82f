/*
 * Turns one worksheet into RDL dataset definitions under a given parent element. transform first
 * copies the mapping element under the parent and loads the lookup map and search expression from
 * it. It then splits the rows at report-break markers and, for each range, scans rows and then
 * columns into one shared list of repeat entries. scan sorts marked cells into top entries,
 * members of an entry, or children of a master entry. buildDatasets walks that list and emits
 * plain, group or master dataset elements, each ending in record elements whose fields are
 * filtered by dataset prefix.
 */
package com.callavel.report.xls;

import com.callavel.report.ReportConstants;
import com.callavel.xls.Cell;
import com.callavel.xls.Worksheet;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * 格式化文档转换器
 */
public class XLSTransModel {
	/**
	 * Filled by initDataSource in addMapping; scan reads it to resolve cell text and transform
	 * passes it to getFields, so it must be loaded before either runs.
	 */
	private HashMap<String, String> dataSourceMap = new HashMap<String, String>(); // 数据源查找映射Map
	private List<String> findStringList = new ArrayList<String>(); // 数据源查找字符串列表
	/**
	 * Built from findStringList in addMapping and only passed on to getFields.
	 */
	private String findStringsExpr; // 数据源查找字符串正则表达式
	/**
	 * Set by transform before any scan; scan and its recursive calls read cells and spans only
	 * through it.
	 */
	private Worksheet worksheet = null;

	/**
	 * 扫描命令，确定重复栏位的相关定义
	 */
	protected void scan(List<XLSRepeatInfo> repeatInfoList, boolean isByRow, int scanStart, int scanEnd, int selectStart,
			int selectEnd, boolean isFirst) {
		// scanRow is true for the column pass, where i is a column index and j a row index; in the
		// row pass i is a row and j a column.
		boolean scanRow = !isByRow;
		int i = scanStart, j;
		// Holder for master data in nested calls: a fresh empty entry, unless the list's last
		// entry has is-master-dataset and no alone comment, in which case later cells attach to
		// that entry.
		XLSRepeatInfo oldRepeatInfo = new XLSRepeatInfo();
		if (!isFirst && repeatInfoList.size() > 0) {
			XLSRepeatInfo lastRepeatInfo = repeatInfoList.get(repeatInfoList.size() - 1);
			Cell cell = lastRepeatInfo.getCell();
			String alone = cell.getValueByComment("alone");
			String master = cell.getValueByComment("is-master-dataset");
			if (alone == null && master != null) {// 新出现的主重复栏位只有两种情况，一种是独立于主重复栏位内部(处理成主数据集)，一种是依赖于上一个阶主重复栏位
				oldRepeatInfo = lastRepeatInfo;// 等于此值说明新出现的主重复栏位依赖于上一个阶主重复栏位
			}
		}
		while (i < scanEnd) {
			int gap = 1;
			// The first index always advances by one; later indexes ask the worksheet how far a
			// merged band reaches across the selected range.
			if (i != scanStart) {
				gap = XLSTransUtils.getSpan(worksheet, i, selectStart, selectEnd, isByRow);
			}
			// A band wider than one line is scanned again on its own range with isFirst false, so
			// entries found there take the band's start and end and use the nested placement
			// rules. For example, a band at i = 5 with gap 3 recurses on [5, 8), and the loop then
			// jumps to 8.
			if (gap > 1) {
				scan(repeatInfoList, isByRow, i, i + gap, selectStart, selectEnd, false);
			} else {
				for (j = selectStart; j < selectEnd; j++) {
					int row = isByRow ? i : j;
					int col = scanRow ? i : j;
					Cell cell = worksheet.getCell(row, col);
					// Empty grid positions have no cell and are skipped.
					if (cell == null) {
						continue;
					}

					// Cell text is resolved through dataSourceMap before it is tested for the four
					// marker kinds.
					String cellValue = XLSTransUtils.getCellStringValue(cell, dataSourceMap);
					boolean isSelect = XLSTransUtils.isSelect(cellValue);
					boolean isSelectH = XLSTransUtils.isSelectH(cellValue);
					boolean isGroup = XLSTransUtils.isGroup(cellValue);
					boolean isGroupH = XLSTransUtils.isGroupH(cellValue);

					XLSRepeatInfo lastRepeatInfo = null; // 上一个重复WorkSheet区域信息
					if (repeatInfoList.size() > 0) {
						lastRepeatInfo = repeatInfoList.get(repeatInfoList.size() - 1);
					}

					// Conditions are recorded on the previous entry before the current cell is
					// classified. Before the first entry there is none to record them on.
					applyConditions(lastRepeatInfo, cell); // 确定相关数据集对应关系

					// 需要理解下面进行数据集归类的脚本
					if ((isByRow && (isSelect || isGroup)) || (scanRow && (isSelectH || isGroupH))) {
						String datasetName = XLSTransUtils.getRepeatDataSetID(cellValue);
						String alone = cell.getValueByComment("alone");
						String[] params = XLSTransUtils.getGroupCondition(cellValue);
						XLSRepeatInfo repeatInfo = new XLSRepeatInfo(); // 创建新的重复WorkSheet区域信息
						repeatInfo.setSelect(isSelect);
						repeatInfo.setSelectH(isSelectH);
						repeatInfo.setGroup(isGroup);
						repeatInfo.setGroupH(isGroupH);
						repeatInfo.setDatasetName(datasetName);
						repeatInfo.setCell(cell);
						repeatInfo.setCellValue(cellValue);
						// A new entry covers the whole range of this call; a child added through
						// master-dataset is narrowed later to the single line i.
						repeatInfo.setStart(scanStart);
						repeatInfo.setEnd(scanEnd);
						repeatInfo.setAlone("true".equals(alone));
						repeatInfo.setParam(params);
						repeatInfo.setSpan(cell.getRowSpan(), cell.getColSpan());

						if (isFirst) {// 第一阶，放入列表或作为成员
							if (lastRepeatInfo != null) { // 正常只有三种情况，是否是成员，增加为新筛选，是否是新的分组头
								XLSRepeatInfo latestRepeatInfo = repeatInfoList.get(repeatInfoList.size() - 1);
								// latestPos is the latest entry's cell position along the scan
								// axis: its column in the column pass, its row in the row pass.
								int latestPos = scanRow ? latestRepeatInfo.getCell().getColNum() : latestRepeatInfo.getCell()
										.getRowNum();
								int latestSpan = latestRepeatInfo.getSpan(scanRow ? false : true);

								// A marker still inside the latest entry's span and naming the
								// same dataset becomes its member instead of a new entry. For
								// example, a latest entry at row 3 with span 2 takes a
								// same-dataset marker at i = 4, since 4 < 3 + 2, but not one at i
								// = 5.
								if (i < latestPos + latestSpan && datasetName.equals(latestRepeatInfo.getDatasetName())) {
									latestRepeatInfo.addMember(repeatInfo); // 添加为成员
									continue;
								}
							}
							repeatInfoList.add(repeatInfo); // 加入重复列表
						} else {// 第二阶，放入分组或作为成员
							String masterDataset = cell.getValueByComment("is-master-dataset");
							String mainDataset = cell.getValueByComment("master-dataset");
							// In a nested range, a master-dataset cell overwrites the holder's
							// fields and appends it to the list once. A master-dataset comment instead
							// attaches the marker as a child of the holder.
							if (masterDataset != null) {

								oldRepeatInfo.setSelect(isSelect);
								oldRepeatInfo.setSelectH(isSelectH);
								oldRepeatInfo.setGroup(isGroup);
								oldRepeatInfo.setGroupH(isGroupH);
								oldRepeatInfo.setStart(scanStart);
								oldRepeatInfo.setEnd(scanEnd);

								oldRepeatInfo.setDatasetName(datasetName);
								oldRepeatInfo.setCell(cell);
								oldRepeatInfo.setCellValue(cellValue);
								oldRepeatInfo.setParam(params);
								oldRepeatInfo.setSpan(cell.getRowSpan(), cell.getColSpan());

								if (repeatInfoList.indexOf(oldRepeatInfo) == -1)
									repeatInfoList.add(oldRepeatInfo);
							} else if (mainDataset != null) {
								// 只是将重复信息加入到主数据集中
								if (oldRepeatInfo.getChild(XLSTransUtils.getRepeatDataSetID(cellValue)) == null) {
									// The marker goes directly under the holder when the comment
									// names the holder's dataset or the holder has no dataset yet;
									// otherwise it goes under the named child, and it is dropped
									// when no such child is found.
									if (mainDataset.trim().equals(oldRepeatInfo.getDatasetName()) || oldRepeatInfo.getDatasetName() == null) {
										repeatInfo.setStart(i);
										repeatInfo.setEnd(i + 1);
										oldRepeatInfo.addChild(repeatInfo);
									} else {
										XLSRepeatInfo child = oldRepeatInfo.getChild(mainDataset.trim(), true);
										if (child != null) {
											child.addChild(repeatInfo);
										}
									}
								}
							} else {
								// Without a master comment, the marker is compared with the last
								// child of the last entry, using the same span and dataset test as
								// the first pass; when there are no children it is appended as a
								// new top entry.
								if (lastRepeatInfo != null && lastRepeatInfo.getChildSize() > 0) {
									lastRepeatInfo = lastRepeatInfo.getChildren().get(lastRepeatInfo.getChildSize() - 1);

									int latestPos = scanRow ? lastRepeatInfo.getCell().getColNum() : lastRepeatInfo.getCell()
											.getRowNum();
									int latestSpan = lastRepeatInfo.getSpan(scanRow ? false : true);

									if (i < latestPos + latestSpan && datasetName.equals(lastRepeatInfo.getDatasetName())) {
										lastRepeatInfo.addMember(repeatInfo);
										continue;
									}
								}
								repeatInfoList.add(repeatInfo); // 加入重复列表
							}
						}
					}
				}
			}

			// Advances past the whole band, so lines inside a merged band are visited only by the
			// recursive call.
			i = i + gap;
		}
	}

	/**
	 * 根据找到的重复定义栏位，和关联条件，建立所需要的数据集； 具体结构，可以参考RDL数据集相关结构说明
	 */
	private void buildDatasets(Element parentElement, List<XLSRepeatInfo> repeatInfos, ArrayList<String> parentFields) {
		// Entries with children always become master datasets whatever their flags; childless
		// entries go by flag, and a childless entry with none of the four flags emits nothing.
		for (XLSRepeatInfo repeatInfo : repeatInfos) {
			if (repeatInfo.getChildSize() == 0) {
				if (repeatInfo.isSelect() || repeatInfo.isSelectH()) {
					buildDataset(parentElement, repeatInfo, parentFields);
				} else if (repeatInfo.isGroup()) {
					// Vertical groups get the sibling list so they can nest the horizontal groups
					// found in the same range; horizontal groups get none.
					buildGroupDataset(parentElement, repeatInfo, parentFields, repeatInfos);
				} else if (repeatInfo.isGroupH()) {
					buildGroupDataset(parentElement, repeatInfo, parentFields, null);
				}
			} else {
				buildMasterDataset(parentElement, repeatInfo, parentFields);
			}
		}
	}

	/**
	 * 构造普通数据集，数据集列表中是否存在
	 * 
	 * @param repeatInfo
	 */
	private void buildDataset(Element parentElement, XLSRepeatInfo repeatInfo, ArrayList<String> parentFields) {
		List<String> fieldNameList = null;
		if (parentFields != null) {
			// A clone, so the field added below stays out of the caller's list and out of sibling
			// datasets.
			fieldNameList = (List<String>) parentFields.clone();
		} else {
			fieldNameList = new ArrayList<String>();
		}
		fieldNameList.add(XLSTransUtils.getRepeatFieldIDWithDataSet(repeatInfo.getCellValue()));

		// Produces a dataset with id set to the name, then a root holding the filter, sort,
		// condition and display attributes, then one record limited to this dataset's fields and
		// carrying the entry's link condition.
		Element dataset = parentElement.addElement(new QName("dataset", ReportConstants.NS_RDL));
		dataset.addAttribute("id", repeatInfo.getDatasetName());
		Element root = dataset.addElement("root");

		addRepeatAttributes(root, repeatInfo);
		addRecord(root, repeatInfo.getDatasetName(), fieldNameList, repeatInfo.getLinkCondition());
	}

	/**
	 * 构造分组数据集
	 * 
	 * @param repeatInfo
	 * @param groupInfos
	 *            同级重复信息列表
	 * @param parentFields
	 *            父节点上的字段信息
	 */
	private void buildGroupDataset(Element parentElement, XLSRepeatInfo repeatInfo, ArrayList<String> parentFields, List<XLSRepeatInfo> groupInfos) {
		List<String> fieldNameList = null;
		if (parentFields != null) {
			fieldNameList = (List<String>) parentFields.clone();
		} else {
			fieldNameList = new ArrayList<String>();
		}

		// 获得横向分组列表
		List<XLSRepeatInfo> hGroupInfos = null;
		int i;
		if (groupInfos != null) {
			// Collects every horizontal group among the siblings, in list order.
			for (i = 0; i < groupInfos.size(); i++) {
				if (groupInfos.get(i).isGroupH()) {
					if (hGroupInfos == null) {
						hGroupInfos = new ArrayList<XLSRepeatInfo>();
					}
					hGroupInfos.add(groupInfos.get(i));
				}
			}
		}

		String datasetName = repeatInfo.getDatasetName();

		String fieldName = XLSTransUtils.getRepeatFieldID(repeatInfo.getCellValue());
		String fieldDatasetName = XLSTransUtils.getRepeatDataSetID(repeatInfo.getCellValue());
		// The dataset id grows by one segment per nested group. For dataset sales and field region
		// it starts as sales_region, and becomes sales_region_city after a city group member.
		String uuid = datasetName + "_" + fieldName; // 分组数据集id

		Element newDataset = parentElement.addElement(new QName("dataset", ReportConstants.NS_RDL));
		Element root = newDataset.addElement("root");
		Element currElement = root.addElement(fieldName);
		currElement.addAttribute("ref", fieldDatasetName);
		currElement.addElement(fieldName + "_name");

		addRepeatAttributes(currElement, repeatInfo);

		// 以下为追加本数据集的分组结构，包含了纵向分组和数据记录
		if (repeatInfo.getMember() != null) {
			// Group members nest one level deeper each time, so currElement ends at the innermost
			// group; other members only add their fields.
			for (XLSRepeatInfo member : repeatInfo.getMember()) {
				String memberFieldName = XLSTransUtils.getRepeatFieldID(member.getCellValue());
				if (member.isGroup() || member.isGroupH()) {
					uuid = uuid + "_" + memberFieldName;
					currElement = currElement.addElement(memberFieldName);
					currElement.addElement(memberFieldName + "_name");
				} else {
					fieldNameList.add(XLSTransUtils.getRepeatFieldIDWithDataSet(member.getCellValue()));
				}
			}
		}

		String linkDatasetName = null;
		boolean addRecord = false;
		boolean differentDataset = false;

		// 追加横向分组结构
		if (hGroupInfos != null && !repeatInfo.isAlone()) {
			// Each horizontal group is nested under the innermost vertical group and ends in its
			// own record. fieldNameList is shared across iterations, so fields added for one
			// horizontal group stay in the list for later ones.
			for (XLSRepeatInfo horizonInfo : hGroupInfos) {
				String horizonFieldName = XLSTransUtils.getRepeatFieldID(horizonInfo.getCellValue());
				String horizonFieldDatasetName = XLSTransUtils.getRepeatDataSetID(horizonInfo.getCellValue());

				uuid = uuid + "_" + horizonFieldName;
				Element horizonElement = currElement.addElement(horizonFieldName);
				horizonElement.addElement(horizonFieldName + "_name");
				horizonElement.addAttribute("ref", horizonFieldDatasetName);

				if (horizonInfo.getMember() != null) {
					for (XLSRepeatInfo member : horizonInfo.getMember()) {
						String memberFieldName = XLSTransUtils.getRepeatFieldID(member.getCellValue());
						String memberFieldDatasetName = XLSTransUtils.getRepeatDataSetID(member.getCellValue());
						if (member.isGroup() || member.isGroupH()) {
							uuid = uuid + "_" + memberFieldName;
							horizonElement = horizonElement.addElement(memberFieldName);
							horizonElement.addElement(memberFieldName + "_name");
							horizonElement.addAttribute("ref", memberFieldDatasetName);
						} else {
							fieldNameList.add(XLSTransUtils.getRepeatFieldIDWithDataSet(member.getCellValue()));
						}
					}
				}

				// When the horizontal group belongs to another dataset, the record refers to that
				// group's main-dataset link. The condition is first looked up by the horizontal
				// dataset name in this entry's condition map.
				differentDataset = !repeatInfo.getDatasetName().equals(horizonInfo.getDatasetName());
				String condition = null;
				if (repeatInfo.getMapCondition() != null) {
					condition = repeatInfo.getMapCondition().get(horizonInfo.getDatasetName());
				}
				linkDatasetName = differentDataset ? horizonInfo.getLinkMainDataset() : horizonInfo.getDatasetName(); // 也出问题，儿子的主重复和父亲的重复除了设计问题好像没什么方法解决
				// Without a direct condition, every sibling's condition for the linked dataset is
				// collected and joined with " and ".
				if (differentDataset && condition == null) {// 另一个父亲的儿子，他找不到对应的父亲
					for (XLSRepeatInfo groupInfo : groupInfos) {
						if (groupInfo.getMapCondition() != null && groupInfo.getMapCondition().get(linkDatasetName) != null) {
							condition = (condition != null ? (condition + " and " + groupInfo.getMapCondition().get(linkDatasetName)) : groupInfo
									.getMapCondition().get(linkDatasetName));
						}
					}
				}
				// Falls back to this entry's dataset when no main-dataset link was recorded.
				if (linkDatasetName == null) {
					linkDatasetName = repeatInfo.getDatasetName();
				}
				addRecord(horizonElement, linkDatasetName, fieldNameList, condition);
				addRecord = true;
			}
		}
		// differentDataset holds only the result for the last horizontal group. The id is
		// therefore the plain dataset name only when that last group came from another dataset;
		// otherwise it is the built uuid.
		if (addRecord && differentDataset) {
			newDataset.addAttribute("id", repeatInfo.getDatasetName());
		} else {
			newDataset.addAttribute("id", uuid);
		}
		// With no horizontal record, one record without a condition goes under the innermost
		// vertical group.
		if (!addRecord) {
			addRecord(currElement, repeatInfo.getDatasetName(), fieldNameList, null);
		}
	}

	/**
	 * 构造主数据集，带子数据集列表
	 * 
	 * @param repeatInfo
	 */
	private Element buildMasterDataset(Element parentElement, XLSRepeatInfo repeatInfo, ArrayList<String> parentFields) {
		List<String> fieldNameList = null;
		if (parentFields != null) {
			fieldNameList = (List<String>) parentFields.clone();
		} else {
			fieldNameList = new ArrayList<String>();
		}
		// Field and dataset ids come from the marker text, while the id attribute uses the stored
		// dataset name plus _master.
		String fieldName = XLSTransUtils.getRepeatFieldID(repeatInfo.getCellValue());
		String datasetName = XLSTransUtils.getRepeatDataSetID(repeatInfo.getCellValue());

		Element newDataset = parentElement.addElement(new QName("dataset", ReportConstants.NS_RDL));
		Element root = newDataset.addElement("root");
		Element currElement = root.addElement(fieldName);
		currElement.addAttribute("ref", datasetName);
		currElement.addElement(fieldName + "_name");

		newDataset.addAttribute("id", repeatInfo.getDatasetName() + "_master");
		addRepeatAttributes(currElement, repeatInfo);
		addRecord(currElement, repeatInfo.getDatasetName(), fieldNameList, repeatInfo.getLinkCondition());

		// Children receive parentFields rather than fieldNameList; nothing is added to
		// fieldNameList here, so both hold the same fields.
		if (repeatInfo.getChildSize() > 0) {
			appendChildDatasets(currElement, repeatInfo.getChildren(), parentFields);
		}
		return parentElement;
	}

	/**
	 * 构造主数据集的子数据集列表
	 * 
	 * @param parentElement
	 *            父节点
	 * @param childRepeats
	 *            子重复列表
	 * @param parentFields
	 *            父节点上所带字段列表
	 * 
	 * @return 封装后的元素子数据集
	 */
	private Element appendChildDatasets(Element parentElement, List<XLSRepeatInfo> childRepeats, ArrayList<String> parentFields) {
		Element childDataset = null;
		List<XLSRepeatInfo> groupChild = null;
		// Each child becomes an element under the master's field element, named by the child's
		// field id, with its filter converted to a cross-condition and its sort copied.
		for (XLSRepeatInfo childRepeat : childRepeats) {
			String fieldName = XLSTransUtils.getRepeatFieldID(childRepeat.getCellValue());
			String dataSetName = XLSTransUtils.getRepeatDataSetID(childRepeat.getCellValue());
			// A copy, so the members of one child reach only its own records.
			ArrayList<String> fields = (ArrayList<String>) parentFields.clone();

			childDataset = parentElement.addElement(fieldName);
			childDataset.addElement(fieldName + "_name");

			childDataset.addAttribute("ref", dataSetName);
			if (!"".equals(childRepeat.getFilterParam())) {
				childDataset.addAttribute("cross-condition", convertCrossCondition(childRepeat.getFilterParam(), dataSetName));
			}
			if (!"".equals(childRepeat.getSortParam())) {
				childDataset.addAttribute("sort", childRepeat.getSortParam());
			}

			// Group children set is-group and nest group members as buildGroupDataset does, so the
			// record and any grandchildren go under the innermost member element.
			if (childRepeat.isGroup()) {
				childDataset.addAttribute("is-group", "true");
				if (!"".equals(childRepeat.getSortParam())) {
					childDataset.addAttribute("cross-condition", convertCrossCondition(childRepeat.getSortParam(), dataSetName));
				}
				if (childRepeat.getMember() != null) {
					for (XLSRepeatInfo member : childRepeat.getMember()) {
						String memberFieldName = XLSTransUtils.getRepeatFieldID(member.getCellValue());
						String memberDataSetName = XLSTransUtils.getRepeatDataSetID(member.getCellValue());
						if (member.isGroup() || member.isGroupH()) {
							childDataset = childDataset.addElement(memberFieldName);
							childDataset.addElement(memberFieldName + "_name");
							childDataset.addAttribute("ref", memberDataSetName);
						} else {
							fields.add(XLSTransUtils.getRepeatFieldIDWithDataSet(member.getCellValue()));
						}
					}
				}
			}
			addRecord(childDataset, dataSetName, fields, null);

			// The recursion passes fields that include this child's members, so deeper records can
			// pick up fields from every level above.
			if (childRepeat.hasChild()) {
				groupChild = childRepeat.getChildren();
				appendChildDatasets(childDataset, groupChild, fields);
			}
		}
		return parentElement;
	}

	/**
	 * 增加重复信息属性
	 * 
	 * @param element
	 * @param repeats
	 */
	private void addRepeatAttributes(Element element, XLSRepeatInfo repeats) {
		// Each attribute is written only when its parameter is not the empty string.
		if (!"".equals(repeats.getFilterParam())) {
			element.addAttribute("filter", repeats.getFilterParam());
		}
		if (!"".equals(repeats.getSortParam())) {
			element.addAttribute("sort", repeats.getSortParam());
		}

		if (!"".equals(repeats.getConditionParam())) {
			element.addAttribute("condition", repeats.getConditionParam());
		}

		if (!"".equals(repeats.getDisplayParam())) {
			element.addAttribute("display-name", repeats.getDisplayParam());
		}
	}

	/**
	 * 增加对应字段数据集
	 * 
	 * @param parentElement
	 * @param dataSetName
	 * @param fieldNameList
	 * @param linkCondition
	 *            关联条件
	 */
	private void addRecord(Element parentElement, String dataSetName, List<String> fieldNameList, String linkCondition) {
		// The record's cross-condition is rewritten relative to this record's dataset.
		Element recordRoot = parentElement.addElement("record");
		recordRoot.addAttribute("ref", dataSetName);
		if (linkCondition != null) {
			recordRoot.addAttribute("cross-condition", convertCrossCondition(linkCondition, dataSetName));
		}
		for (int i = 0; i < fieldNameList.size(); i++) {
			// Fields are matched by their dataset prefix. For example, for dataset staff, the field
			// staff.name is kept and written without its dataset prefix, and staff_job.name is not.
			if (fieldNameList.get(i).startsWith(dataSetName + ".")) {
				recordRoot.addElement(XLSTransUtils.deleteFieldDataSetID(fieldNameList.get(i)));
			}
		}
	}

	/**
	 * 将子数据集中的交叉过滤条件转化为当前数据集中的可执行命令 eg: staff_job.jobID = job.jobID 在处理staff_job中
	 * 转化为jobID = $job/jobID
	 * 
	 * @param crossCondition
	 * @param dataSetName
	 * @return
	 */
	private String convertCrossCondition(String crossCondition, String dataSetName) {
		if (crossCondition == null) {
			return null;
		}

		// Matches each word directly followed by a dot, taking that word as a dataset prefix.
		String pattern = "(\\b\\w+\\b)\\.";
		// 创建 Pattern对象
		Pattern r = Pattern.compile(pattern);

		// 现在创建 matcher 对象
		Matcher m = r.matcher(crossCondition);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String matchGroup = m.group(1);
			// The current dataset's prefix is removed; any other becomes a $name/ reference. The $
			// is escaped because appendReplacement reads $ as a group reference.
			if (matchGroup.equals(dataSetName)) {
				m.appendReplacement(sb, "");
			} else {
				m.appendReplacement(sb, "\\$" + m.group(1) + '/');
			}
		}
		// appendTail copies the text after the last match, so a condition with no prefixes comes
		// back unchanged.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 在关联定义下，根据指定Excel区域，确定关联条件
	 * 
	 */
	private void applyConditions(XLSRepeatInfo parent, Cell cell) {
		String conditionV = cell.getValueByComment("conditionv");
		String conditionH = cell.getValueByComment("conditionh");

		String[] ids;
		boolean match;
		// Nothing is recorded when there is no previous entry or when the cell has neither
		// condition comment.
		if (parent != null && (conditionV != null || conditionH != null)) {

			ids = XLSTransUtils.getConditionDataSetIDs(conditionV);
			// A condition counts when one of its two dataset ids is the parent's, and it is then
			// stored under the other id. For ids staff and job with parent staff, it is stored
			// under job; if both ids equal the parent's name, nothing is stored.
			match = parent.getDatasetName().equals(ids[0]) || parent.getDatasetName().equals(ids[1]);
			if (match && !parent.getDatasetName().equals(ids[0])) {
				parent.putMapCondition(ids[0], conditionV.trim());
			}
			if (match && !parent.getDatasetName().equals(ids[1])) {
				parent.putMapCondition(ids[1], conditionV.trim());
			}

			// The horizontal condition follows the same rule.
			ids = XLSTransUtils.getConditionDataSetIDs(conditionH);
			match = parent.getDatasetName().equals(ids[0]) || parent.getDatasetName().equals(ids[1]);
			if (match && !parent.getDatasetName().equals(ids[0])) {
				parent.putMapCondition(ids[0], conditionH.trim());
			}
			if (match && !parent.getDatasetName().equals(ids[1])) {
				parent.putMapCondition(ids[1], conditionH.trim());
			}

			// A non-empty main-dataset comment sets the link that buildGroupDataset uses when a
			// horizontal group comes from another dataset.
			String mainDS = cell.getValueByComment("main-dataset");
			if (mainDS != null && !"".equals(mainDS)) {
				parent.setLinkMainDataset(mainDS);
			}
		}
	}

	/**
	 * Loads dataSourceMap and findStringList from the other element and builds the search
	 * expression from the list. It then appends a clone of the element under a new mapping
	 * element, leaving the original in place.
	 */
	private void addMapping(Element parentElement, Element otherElement) {
		XLSTransUtils.initDataSource(dataSourceMap, findStringList, otherElement);
		findStringsExpr = XLSTransUtils.getFindStringsExpr(findStringList);
		Element mappingRoot = parentElement.addElement(new QName("mapping", ReportConstants.NS_RDL));
		mappingRoot.appendContent((Element) otherElement.clone());
	}

	/**
	 * 转换
	 * 
	 * @param sheet
	 *            XLS sheet
	 * @param parentElement
	 *            RDL的datasets节点
	 * @param otherDataset
	 *            RDL的mapping 节点(已拼装)
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public void transform(Worksheet sheet, Element parentElement, Element otherDataset) throws UnsupportedEncodingException, FileNotFoundException, DocumentException {
		// add mapping node
		addMapping(parentElement, otherDataset);

		// Stored before scanning, since scan reads the sheet only through this field.
		this.worksheet = sheet;
		int colCount = sheet.getColCount();
		int rowCount = sheet.getRowCount();

		// The break list is 0, then every row whose column-0 cell has report-break true, then
		// rowCount - 1. For 10 rows with a break at row 4 it is [0, 4, 9], giving ranges [0, 4)
		// and [4, 9); a break on row 0 repeats 0 and gives an empty first range.
		List<Integer> padList = new ArrayList<Integer>();
		padList.add(0);
		for (int i = 0; i < rowCount; i++) {
			Cell cell = sheet.getCell(i, 0);
			if (cell == null) {
				continue;
			}
			String value = cell.getValueByComment("report-break");
			if ("true".equals(value)) {
				padList.add(i);
			}
		}
		padList.add(rowCount - 1);

		// 依报表断点对报表进行扫描
		for (int i = 0; i < padList.size() - 1; i++) {
			int startRow = padList.get(i);
			int endRow = padList.get(i + 1);
			// 扫描Sheet中重复的纵向栏位
			ArrayList<XLSRepeatInfo> repeatInfos = new ArrayList<XLSRepeatInfo>();
			// The row pass runs first and the column pass appends to the same list, so vertical
			// entries come before horizontal ones when datasets are built.
			scan(repeatInfos, true, startRow, endRow, 0, colCount - 1, true);
			// 扫描Sheet中重复的横向栏位
			scan(repeatInfos, false, 0, colCount - 1, startRow, endRow, true);
			// 建立Dataset数据集
			buildDatasets(parentElement, repeatInfos, XLSTransUtils.getFields(sheet, startRow, endRow, 0, colCount, dataSourceMap, findStringsExpr));
		}
	}
}
