package ru.pelrelix.Archive;

import java.util.ArrayList;
import java.util.HashMap;

// Клас для хранения информации о отображаемых трендах
public class SaveGraph {

	// Хранит состояние отображения для каждого тренда
	public HashMap<String, Boolean> Trend = new HashMap<String, Boolean>();

	// Хранит цвет отображения для каждого тренда
	public HashMap<String, String> ColorTrend = new HashMap<String, String>();

	// Хранит номер очередности отображения
	public ArrayList<String> num = new ArrayList<String>();

	/**
	 * Removes the name from the display order only. Trend and ColorTrend entries stay.
	 */
	public void delGraphTrend(String str) {
		for (int i = 0; i < num.size(); i++)
			if (num.get(i).equals(str))
				num.remove(i);
	}

}
