package ru.pelrelix.Archive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.SimpleStringProperty;

import ru.pelrelix.ConfigFile.ConfigFile;

// Класс для хранения записи таблицы архив
public class Record {

	public ConfigFile getConfig() {
		return conf;
	}

	// Конфигурационный файл
	private ConfigFile conf = null;

	public int mask = 0b00000000000000000000000000000000;

	// 00000000 00000000 00000000 00000000

	public Record(ConfigFile conf) {
		this.conf = conf;
		Colors = new ConcurrentHashMap<>();
		arrParameters = new ArrayList<>();
		// One null slot per config measure; setParametr fills them, and reading an unset slot
		// fails.
		for (int i = 0; i < conf.getArrMeasure().size(); i++)
			arrParameters.add(null);
	}

	// Функция возвращает цвет выделения параметра записи по его индексу
	public String getColor(int index) {
		return Colors.get(Integer.valueOf(index));
	}

	// Функция определяет каким цветом должна отображаться запись в таблице
	public String getColor() {
		return ColorRecord;
	}

	// Текущий курсор на архиве
	public static String color = "000000";
	/**
	 * Static, so this cursor is shared by all records.
	 */
	public static int index = -1;

	private boolean visible = true;

	private int marker = 0;

	private LocalDateTime DateRecord = null;
	private String ColorRecord = "000000";
	public boolean isMessage = false;
	public boolean isSetSetting = false;

	// Map для выделение цветом определенных параметров таблицы архив
	private Map<Integer, String> Colors = null;

	// Массив значений записи
	private ArrayList<Integer> arrParameters;

	public void setColor(String Color) {
		ColorRecord = Color;
	}

	private String Status = null;
	// Функция устанавливает дату и время возникновения записи
	public void setDataTime(int year, int date, int hour, int time) {
		int min = time >> 8;
		int sec = time ^ (min << 8);

		int month = date >> 8;
		int day = date ^ (month << 8);

		if (sec == 60)
			sec = 59;

		LocalTime LT = LocalTime.of(hour, min, sec, 0);
		LocalDate LD = LocalDate.of(2000 + year, month, day);

		DateRecord = LocalDateTime.of(LD, LT);

	}
	// Функция устанавливает дату и время возникновения записи
	public void setDataTimeType1(int yearSec, int date, int time) {
		int sec = yearSec%100;
		int year=yearSec/100;
		
		int month = date / 100;
		int day = date % 100;
		
		int hour=time/100;
		int min=time%100;

		if (sec == 60)
			sec = 59;

		LocalTime LT = LocalTime.of(hour, min, sec, 0);
		LocalDate LD = LocalDate.of(2000 + year, month, day);

		DateRecord = LocalDateTime.of(LD, LT);

	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	// Функция задает значение parameter в приоритетном списке по значению
	// priority
	public void setParametr(int parameter, int priority, int position, int type) {

		// Вводим проверку на мин и макс значение
		if (conf.getMeasure(position).max_size < parameter
				|| conf.getMeasure(position).min_size > parameter) {

			// Вводим проверку на специальные значения
			boolean flag = true;
			for (int i : conf.getMeasure(position).spec_val)
				if (parameter == i || parameter == 0
						|| parameter == (65535)) {
					flag = false;
					break;
				}
			if (flag && type != 3) {
				// NullPointerException is the rejection signal for an invalid value.
				throw new NullPointerException("");
			}
		}
		// priority is the slot index, separate from the config position used for the range check.
		arrParameters.set(priority, Integer.valueOf(parameter));
	}

	// Фукция возвращает дату полную
	public LocalDateTime getDataTimeFull() {
		return DateRecord;
	}

	// По приоритетному номеру(индексу) назначения параметра,
	// возвращает назначенный параметр
	public int getParameter(int index) {
		return arrParameters.get(index).intValue();
	}

	// Фукция возвращает размер массива параметров
	public int getParametersSzie() {

		return arrParameters.size();
	}

	// Фукция преобразует дату и время возникновения
	// записи в удобной форме и возвращет ее
	public SimpleStringProperty getDataTime() {
		int day = DateRecord.getDayOfMonth();
		StringBuffer sb = new StringBuffer();

		if (day < 10)
			sb.append("0" + Integer.toString(day));
		else
			sb.append(Integer.toString(day));
		sb.append("/");

		int month = DateRecord.getMonthValue();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append("/");

		sb.append(Integer.toString(DateRecord.getYear()));

		sb.append(" ");

		month = DateRecord.getHour();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append(":");

		month = DateRecord.getMinute();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append(":");

		month = DateRecord.getSecond();
		if (month < 10)
			sb.append("0" + Integer.toString(month));
		else
			sb.append(Integer.toString(month));
		sb.append("");

		return new SimpleStringProperty(sb.toString());
	}
	
	public LocalDateTime getDataTimeAll(){
		return DateRecord;
	}

	// Функция извлекает перечисление по его ID (enumID) и по значению
	// (parameter)
	public String getEnum(int enumID, int parameter) {
		return conf.getEnumValue(enumID, parameter).Value;
	}

	// Основное сообщение
	private String stats = null;

	public void setMessage(String mess) {
		stats = mess;
	}

	public String getMessage() {
		return stats;
	}

	// Функция для работы с интерфейсом
	// для перевода значений из целочисленных параметров в строку и другие типы
	public static String getRepresentation(int val, Integer Format) {
		String result = "";
		Integer value = val;

		// 65534 shows as "----" under every format.
		if (value == 65534) {
			return "----";
		}

		switch (Format) {
		case 0:
			return value.toString();
		// One decimal place, with the sign handled apart: -15 gives "-1.5".
		case 1:
			if (value < 0) {
				value = (value) * -1;
				return "-" + (value) / 10 + "." + value % 10;
			} else {
				return (value) / 10 + "." + value % 10;
			}
		// Two decimals: 1205 gives "12.05".
		case 2:
			int tail = value % 100;
			result = (value) / 100 + ".";
			if (tail < 10) {
				result += "0";
			}
			result += tail;
			return result;
		// Three decimals, zero-padded: 12034 gives "12.034".
		case 3: // X.XXX
			result = (value) / 1000 + ".";

			int tmp = value % 1000;
			int nDigits = 1;
			while (tmp >= 10) {
				tmp /= 10;
				nDigits++;
			}
			for (int i = 0; i < 3 - nDigits; ++i) {
				result += "0"; // Добавляем нужное количество нулей
			}

			result += (value) % 1000;
			return result;
		// Offset by 32768: 32778 gives "+10" and 32758 gives "-10".
		case 4: // -32768 32767
			if (value - 32768 >= 0) {
				return "+" + (value - 32768);
			} else {
				return "-" + Integer.valueOf(32768 - value).toString();
			}
		// Same offset with one decimal: 32783 gives "+1.5".
		case 5:
			if (value - 32768 >= 0) {
				return "+" + (value - 32768) / 10 + "."
						+ (value - 32768) % 10;
			} else
				return "-" + (32768 - value) / 10 + "."
						+ (32768 - value) % 10;
		// Minutes as hours: 125 gives "2ч05".
		case 6: // Минуты в часы
			if (value % 60 < 10)
				return value / 60 + "ч0" + value % 60;
			else
				return value / 60 + "ч" + value % 60;

		case 7: // Минуты в часы
			if (value % 60 < 10)
				return value / 60 + "м0" + value % 60;
			else
				return value / 60 + "м" + value % 60;
		// MMDD shown as DD/MM: 1207 gives "07/12".
		case 8: // Дата
			int month = value / 100;
			int date = value % 100;
			if (date < 10)
				result += "0";
			result += date + "/";
			if (month < 10)
				result += "0";
			result += month;
			return result;
		case 9: // Время
			int hours = value / 100;
			int minutes = value % 100;
			if (hours < 10)
				result += "0";
			result += hours + ":";
			if (minutes < 10)
				result += "0";
			result += minutes;
			return result;
		// Padded to four hex digits: 255 gives "00ffh".
		case 10: // HEXADECIMAL
			String tmp1 = Integer.toHexString(value);
			for (int i = 0; i < 4 - tmp1.length(); ++i) {
				result += "0";
			}

			result += Integer.toHexString(value) + "h";
			return result;
		// Values from 32768 up read as negative: 65525 gives "-10", 100 gives "+100".
		case 21:
			if (value - 32768 >= 0) {
				return "-" + (65535 - value);
			} else
				return "+" + value;
		case 22:
			if (value - 32768 >= 0) {
				return "-" + (65535 - value) / 10 + "."
						+ (65535 - value) % 10;
			} else
				return "+" + (value) / 10 + "." + value % 10;
		case 23:
			if (value - 32768 >= 0) {
				return "-" + (65535 - value) / 100 + "."
						+ ((65535 - value) % 100) / 10
						+ ((65535 - value) % 100) % 10;
			} else
				return "+" + (value) / 100 + "."
						+ ((value) % 100) / 10 + (value % 100) % 10;
		case 24:
			return Integer.toHexString(value);
		case 25:
			return Integer.toHexString(value);
		case 26:
			return Integer.toHexString(value);
		// High byte is hours, low byte minutes: 3589 (0x0E05) gives "14ч05".
		case 67: // Минуты в часы
			if (value % 256 < 10)
				return value / 256 + "ч0" + value % 256;
			else
				return value / 256 + "ч" + value % 256;
		default:
			return value.toString();

		}

	}
}
