/*
 * Holds two strings that are set by the constructor and read back through the getters.
 */
package com.callavel.report;

class Pair {

	String first;
	String second;
	

	Pair(String first, String second) {
		this.first = first;
		this.second = second;
	}
	
	String getFirst(){
		return first;
	}
	
	String getSecond(){
		return second;
	}
}
