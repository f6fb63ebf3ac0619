package ru.pelrelix.Export;

import java.util.ArrayList;

/**
 * Источник записей для титульного листа отчета.
 */
public class DAOStub {

	/**
	 * @return список из одной записи: титульный лист печатается один раз
	 */
	public ArrayList<DataBean> getDataBeanList() {
		ArrayList<DataBean> list = new ArrayList<DataBean>();
		list.add(new DataBean());
		return list;
	}
}
