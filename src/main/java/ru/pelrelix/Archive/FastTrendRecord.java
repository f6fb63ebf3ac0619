/*
 * One table row built by getList, holding one value per series, with null where a series ran
 * short.
 */
package ru.pelrelix.Archive;

import java.util.ArrayList;

public class FastTrendRecord {

	public FastTrendRecord() {
		arrs = new ArrayList<>();
	}

	public ArrayList<Integer> arrs;

}
