/*
 * Keeps ReportElement objects in insertion order in a growable array, looked up either by equals
 * or by their id field. Adding an element equal to one already present replaces it in place
 * instead of appending a duplicate. Removal shifts later elements left, and the iterator walks
 * positions by index against the live count.
 */
package com.callavel.report;

import java.util.Iterator;

public class ReportElementList implements Iterable<ReportElement> {

	/**
	 * Only the first elementCount slots are live; slots past it may still hold references left by
	 * remove or clear.
	 */
	ReportElement[] elements = null;
	int elementCount = 0;


	/**
	 * Reads elementCount on every hasNext, so removals made during iteration are seen. After next
	 * returns A from [A,B,C], index is 1; remove then deletes slot 0, B shifts there, index drops
	 * to 0 and the next call returns B.
	 */
	private class ElementIterator implements Iterator {

		int index = 0;

		public boolean hasNext() {
			return index < elementCount;
		}

		public ReportElement nextElement() {
			ReportElement result = getReportElement(index);
			index ++;
			return result;
		}

		public void remove() {
			removeReportElement(--index);
		}

		public Object next() {
			return nextElement();
		}

	}

	public ReportElementList() {
		elements = new ReportElement[10];
	}

	public Iterator<ReportElement> iterator() {
		return new ElementIterator();
	}

	public ReportElement getReportElement(int index) {
		return elements[index];
	}

	public ReportElement getReportElement(String id) {
		int index = indexOf(id);
		if (index >= 0) {
			return elements[index];
		} else {
			return null;
		}
	}

	public void addReportElement(ReportElement element) {
		// Also rejects null, since instanceof is false for a null reference.
		if (!(element instanceof ReportElement)) {
			return;
		}
		int index = indexOf(element);
		if (index >= 0) {
			elements[index] = element;
		} else {
			growIfFull();
			elements[elementCount] = element;
			elementCount ++;
		}
	}

	public boolean removeReportElement(ReportElement element) {
		if (element == null) {
			return false;
		}
		int index = indexOf(element);
		if (index >= 0) {
			removeReportElement(index);
		}
		// Returns true for any non-null argument, whether or not it was found.
		return true;
	}

	public ReportElement removeReportElement(int index) {
		checkIndex(index);

		ReportElement oldValue = elements[index];

		// Number of elements after the removed slot: with 5 elements and index 1, slots 2..4 move
		// down to 1..3.
		int numMoved = elementCount - index - 1;
		if (numMoved > 0) {
			System.arraycopy(elements, index+1, elements, index,
							 numMoved);
		}

		elementCount --;
		return oldValue;
	}

	public ReportElement removeReportElement(String id) {
		int index = indexOf(id);
		if (index >= 0) {
			return removeReportElement(index);
		} else {
			return null;
		}
	}

	public int indexOf(ReportElement element) {
		if (element == null) {
			return -1;
		}
		for (int i = 0; i < elementCount; i++) {
			if (elements[i].equals(element)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String id) {
		if (id == null) {
			return -1;
		}
		for (int i = 0; i < elementCount; i++) {
			if (elements[i].id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(ReportElement element) {
		return indexOf(element) >= 0;
	}

	public boolean contains(String id) {
		return indexOf(id) >= 0;
	}

	public int size() {
		return elementCount;
	}

	public boolean isEmpty() {
		return elementCount == 0;
	}

	public void clear() {
		elementCount = 0;
	}


	private void checkIndex(int index) {
		if (index >= elementCount || index < 0) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	private void growIfFull() {
		if (elementCount >= elements.length) {
			// Grows by 10 slots at a time, so the 11th add enlarges capacity from 10 to 20.
			ReportElement[] newElements = new ReportElement[elements.length + 10];
			System.arraycopy(elements, 0, newElements, 0, elements.length);
			elements = newElements;
		}
	}

}
