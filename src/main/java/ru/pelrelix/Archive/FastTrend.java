/*
 * Holds one named series of integer samples and its format code, storing the given list itself.
 */
package ru.pelrelix.Archive;

import java.util.ArrayList;

public class FastTrend {
	public FastTrend(String name, int format, ArrayList<Integer> value) {
		this.value = value;
		this.name = name;
		this.format = format;
	}

	public String name;
	public ArrayList<Integer> value;
	public int format;

}
