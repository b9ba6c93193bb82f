/*
 * Attribute collection kept both in insertion order and by qualified name. The list holds every
 * added attribute, duplicates included. The map holds the most recently added attribute for each
 * qualified name, and lookups by name go through it. addAttributes turns SAX attributes into
 * ReportAttribute objects. The iterator walks the list by index, and removals through it keep both
 * structures updated.
 */
package com.callavel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * 属性列表
 * 
 */
public class ReportAttributeList implements Iterable<ReportAttribute> {
	/**
	 * Keeps insertion order and allows two attributes with the same qualified name.
	 */
	private ArrayList<ReportAttribute> attributes = new ArrayList<ReportAttribute>();

	/**
	 * Keyed by qualified name, so a later attribute with the same name replaces the earlier map
	 * entry while both stay in the list.
	 */
	private HashMap<String, ReportAttribute> attributesByName = new HashMap<String, ReportAttribute>();

	public ReportAttributeList() {

	}

	public Iterator<ReportAttribute> iterator() {
		return new AttributeIterator();
	}

	public ReportAttribute getReportAttribute(int index) {
		return attributes.get(index);
	}

	public ReportAttribute getReportAttribute(String qualifiedName) {
		return attributesByName.get(qualifiedName);
	}

	public void addReportAttribute(ReportAttribute att) {
		// The instanceof test is false only for null, so null is ignored.
		if (!(att instanceof ReportAttribute)) {
			return;
		}
		attributes.add(att);
		attributesByName.put(att.getQualifiedName(), att);
	}

	public boolean removeReportAttribute(ReportAttribute att) {
		if (att != null)
			attributesByName.remove(att.getQualifiedName(), att);
		return attributes.remove(att);
	}

	public ReportAttribute removeReportAttribute(int index) {
		ReportAttribute att = attributes.remove(index);
		// Removes the map entry by name no matter which attribute it currently maps to.
		attributesByName.remove(att.qualifiedName);
		return att;
	}

	public ReportAttribute removeReportAttribute(String qualifiedName) {
		ReportAttribute att = attributesByName.get(qualifiedName);
		// If no attribute has this name, att is null and both removals have no effect on the list.
		removeReportAttribute(att);
		attributesByName.remove(qualifiedName);
		return att;
	}

	public int size() {
		return attributes.size();
	}

	public boolean isEmpty() {
		return attributes.isEmpty();
	}

	public void clear() {
		this.attributes.clear();
		this.attributesByName.clear();
	}

	void addAttributes(Attributes atts) {
		int length = atts.getLength();
		for (int i = 0; i < length; i++) {
			ReportAttribute att = new ReportAttribute(atts.getURI(i), atts
					.getLocalName(i), atts.getQName(i), atts.getValue(i));
			this.addReportAttribute(att);
		}
	}

	private class AttributeIterator implements Iterator {
		int index = 0;

		public boolean hasNext() {
			return index < attributes.size();
		}

		public ReportAttribute nextAttribute() {
			ReportAttribute next = getReportAttribute(index);
			index++;
			return next;
		}

		public void remove() {
			// 删除最近一次next()返回的属性
			removeReportAttribute(--index);
		}

		public Object next() {
			return nextAttribute();
		}
	}
}
