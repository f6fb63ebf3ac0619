/*
 * Chart settings for one ISA number. They hold flags for sync, shape, axis zoom and a single list,
 * plus a colour string per parameter name. Trend keeps the parameter names shown in the trend, and
 * num keeps the names numbered on the chart. putTrend, delGraphTrend and addColor call the private
 * save hook after changing state.
 */
package ru.pelrelix.Parameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingGraph implements Serializable {

	public SettingGraph(int isa) {
		this.isa = isa;
	}

	public int isa = 0;		// * ИСА

	public boolean Sinc = false;
	public boolean Shape = false; 
	public boolean zoomX = false;
	public boolean zoomY = false;
	public boolean OneList = true;

	public HashMap<String, String> color = new HashMap<String, String>();
	public ArrayList<String> Trend = new ArrayList<String>();   // Параметры в тренде
	public ArrayList<String> num = new ArrayList<String>();      // Номера на графике

	public String getTrendName(int i) {
		return Trend.get(i);
	}

	/**
	 * Both this method and getTrendFlag report whether the name is in Trend, compared with equals.
	 */
	public boolean getFlagTrend(String name) {
		for (int i = 0; i < Trend.size(); i++) {
			if (Trend.get(i).equals(name)) {
				return true;
			}
		}
		return false;
	}

	public boolean getTrendFlag(String name) {

		for (String str : Trend) {
			if (str.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matching entries are removed first, and the name is appended only when flag is true, so
	 * re-adding moves it to the end. For [A, B], putTrend("A", true) removes A at index 0, stops
	 * since the size is 1, and appends A, giving [B, A]. On an empty list it returns before save.
	 */
	public void putTrend(String name, boolean flag) {

		if (Trend.size() == 0) {
			if (flag)
				Trend.add(name);
			return;
		} else {
			for (int i = 0; i < Trend.size(); i++) {
				if (flag == false) {
					if (Trend.get(i).equals(name)) {
						Trend.remove(i);
					}
				}

				if (flag == true) {
					if (Trend.get(i).equals(name)) {
						Trend.remove(i);
					}
				}
			}

			if (flag)
				Trend.add(name);
		}
		this.save();
	}

	public int getSizeVisibleTrend() {
		return Trend.size();
	}

	public void delGraphTrend(String str) {
		for (int i = 0; i < num.size(); i++) {
			if (num.get(i).equals(str)) {
				num.remove(i);
				// Stepping back rechecks the element that shifted into the freed slot: removing X
				// from [X, X, Y] leaves [Y].
				i--;
			}
		}
		this.save();
	}

	/**
	 * Gives null for a name with no colour set.
	 */
	public String getColor(String name) {        return color.get(name);	}

	public void addColor(String name, String color) {        this.color.put(name, color);
		this.save();
	}

	private void save() {}
}
