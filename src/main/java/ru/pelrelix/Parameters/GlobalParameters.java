package ru.pelrelix.Parameters;

import java.io.Serializable;

public class GlobalParameters implements Serializable{

	private static final long serialVersionUID = 1L;

	// Отображение диаграммы
	public boolean diagram = true;

	// тренд
	public boolean fastTrend = true;
	public boolean trend = true;

	// * Версия программы
	public String version = "3.xx";
	public String date = "2019";
	/**
	 * Defaults to the user's home directory, read from the system property when the object is
	 * created.
	 */
	public String path = System.getProperty("user.home");

}
