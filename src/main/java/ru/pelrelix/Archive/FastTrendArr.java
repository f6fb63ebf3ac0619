/*
 * Groups several fast-trend series under one timestamp and turns them into table rows. The
 * timestamp is either given ready-made or built from packed device fields. getList transposes the
 * series, so each row holds the j-th sample of every series, in series order.
 */
package ru.pelrelix.Archive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FastTrendArr {
	public FastTrendArr(LocalDateTime time) {
		arrFast = new ArrayList<>();
		this.time = time;
	}

	/**
	 * Date and time arrive packed: the high byte holds the month or minute, the low byte the day
	 * or second, and the year is an offset from 2000. For example, date 0x0C1F gives month 12, day
	 * 31, and time 0x051E gives minute 5, second 30. XOR with the shifted high part clears it and
	 * leaves the low byte. Out-of-range parts make LocalTime.of or LocalDate.of throw.
	 */
	public FastTrendArr(int year, int date, int hour, int time) {
		int min = time >> 8;
		this.arrFast = new ArrayList<>();
		int sec = time ^ (min << 8);
		int month = date >> 8;
		int day = date ^ (month << 8);
		LocalTime LT = LocalTime.of(hour, min, sec, 0);
		LocalDate LD = LocalDate.of(2000 + year, month, day);

		this.time = LocalDateTime.of(LD, LT);
	}

	public ObservableList<FastTrendRecord> getList() {
		ObservableList<FastTrendRecord> ll = FXCollections
				.observableArrayList();
		// The row count comes from the first series, so an empty arrFast throws. A shorter series
		// gives null for its missing rows, so later series keep their columns.
		for (int j = 0; j < this.arrFast.get(0).value
				.size(); j++) {
			FastTrendRecord record = new FastTrendRecord();
			for (int i = 0; i < this.arrFast.size(); i++) {
				try {
					record.arrs
							.add(this.arrFast.get(i).value.get(j));
				} catch (
						@SuppressWarnings("unused") Exception e) {
					record.arrs.add(null);
				}
			}
			ll.add(record);
		}
		return ll;
	}

	/**
	 * Format is dd/MM/yyyy HH:mm:ss.
	 */
	public String getTimeString() {
		int day = this.time.getDayOfMonth();
		StringBuffer sb = new StringBuffer();

		if (day < 10)
			sb.append("0" + Integer.toString(day));
		else
			sb.append(Integer.toString(day));
		sb.append("/");

		int month = this.time.getMonthValue();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append("/");

		sb.append(Integer.toString(this.time.getYear()));

		sb.append(" ");

		// The month variable is reused for the hour, minute and second, and each part is
		// zero-padded to two digits.
		month = this.time.getHour();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append(":");

		month = this.time.getMinute();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append(":");

		month = this.time.getSecond();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append("");

		return sb.toString();
	}

	public LocalDateTime time;

	public ArrayList<FastTrend> arrFast;

}
