/*
 * Groups three mutable int values set once by the constructor.
 */
package com.callavel.report.xls;

class IntTriple{
	int first;
	int second;
	int third;

	IntTriple(int first, int second, int third){
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
