package ru.pelrelix.Archive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import ru.pelrelix.ConfigFile.ConfigFile;

//Класс для реализации архива
public class Archive {

	// Путь к архиву
	public String path;
	
	// Имя архива
	public String name;

	// Поля заголовка 
	public int ISA = 0;
	public int Deposit = 0;
	public int Bush = 0;
	public int Bore = 0;
	public int SerialNumebr = 0;
	private LocalDate DateRead = null;
	private LocalTime TimeRead = null;
	public int softwareVersion = 0;

	// Содержит все записи архива
	private ArrayList<Record> arrMeasure;
	private ArrayList<String> arrNameColumn;

	// Конфигурационный файл
	private ConfigFile conf;

	// Таблица Установок
	private HashMap<Integer, Settings> arrSettings;

	// Таблица диаграмм
	private HashMap<String, HashMap<String, Integer>> arrDiagram;
	
	// Таблица Трендов
	public HashMap<String, Trend> arrTrend=null;

	
	private SettingArc settingArc=null;

	public void setArrDiagram(HashMap<String, HashMap<String, Integer>> arr) {
		arrDiagram = arr;
	}

	public HashMap<String, HashMap<String, Integer>> getArrDiagram() {
		return arrDiagram;
	}


	// Класс для сохранения графиков
	public SaveGraph save = new SaveGraph();

	// Функция для инициализации трендов
	public void addTrend(Record rec) {
		// Message and setting records carry no trend values, so they are skipped.
		if (rec.isMessage == true || rec.isSetSetting == true)
			return;
		// Достаем дату из записи
		LocalDateTime LDT = rec.getDataTimeAll();

		// Цикл по всем параметрам архива
		for (int i = 0; i < rec.getParametersSzie(); i++) {
			// The record index is used directly as the config measure position; this holds because
			// each Record has one slot per config measure.
			int pos=i;
			
			//Пробуем определить значение параметра для трендов
			if (conf.getMeasure(pos).isTrends) {
				
				//Проверяем что тендов с таким именем нет 
				//и создаем новый
				String nameTrend=conf.getMeasure(pos).name;
				String dimTrend=conf.getMeasure(pos).demension;
				// A trend is created on first use of its name, so two measures with the same name
				// feed one trend.
				if(!getArrTrend().containsKey(nameTrend))
					getArrTrend().put(nameTrend, new Trend(nameTrend,dimTrend));
				
				//Если для данного тренда имеется определенное значение параметра
				//то пытаемся его узнать
				int val;
				// A pos of -1 means no condition; otherwise the factor is stored for this
				// timestamp only when the parameter at pos equals additional.val.
				if(conf.getMeasure(pos).additional.pos!=-1){
					 // An unset parameter slot is null and fails when unboxed here.
					 val=rec.getParameter(conf.getMeasure(pos).additional.pos);
					if(val==conf.getMeasure(pos).additional.val){
						getArrTrend().get(nameTrend).factor.put(LDT,conf.getMeasure(pos).additional.factor);
					}
				}
				
				//добавляем тренд
				getArrTrend().get(nameTrend).addTrend(LDT,
						Integer.toString(rec.getParameter(i)));
			}


		}

	}

	public void setSetting(HashMap<Integer, Settings> set) {
		arrSettings = set;
	}

	public HashMap<Integer, Settings> getSetting() {
		return arrSettings;
	}

	// Конструктор
	public Archive() {
		// conf is not set here, so setConfig must be called before addTrend.
		arrSettings = new HashMap<Integer, Settings>();
		arrNameColumn = new ArrayList<String>();
		arrMeasure = new ArrayList<Record>();
		setArrTrend(new HashMap<String, Trend>());
		settingArc=new SettingArc();
		arrFast=new ArrayList<>();
		startTrendArr=new ArrayList<>();
	}

	public void setConfig(ConfigFile conf) {
		this.conf = conf;
	}

	public ConfigFile getConfig() {
		return conf;
	}

	/**
	 * Keeps minDate and maxDate as the bounds used by the list filters below.
	 */
	public void addRecord(Record rec) {

		// Узнаем минимальную дату в файле
		if (minDate == null)
			minDate = rec.getDataTimeAll();
		else if (rec.getDataTimeAll().isBefore(minDate)) {
			// Nanoseconds are dropped from the new lower bound.
			LocalTime LT = LocalTime.of(rec.getDataTimeAll().getHour(), rec
					.getDataTimeAll().getMinute(), rec.getDataTimeAll()
					.getSecond(), 0);
			LocalDate LD = rec.getDataTimeAll().toLocalDate();
			minDate = LocalDateTime.of(LD, LT);
		}

		// Узнаем максимальную дату в файле
		if (maxDate == null)
			maxDate = rec.getDataTimeAll();
		else if (rec.getDataTimeAll().isAfter(maxDate)) {

			// A later maximum is moved one second past the record. At second 59 the extra second
			// would make 60, which LocalTime.of rejects, so no second is added there.
			int i = 1;
			if (rec.getDataTimeAll().getSecond() == 59)
				i = 0;

			LocalTime LT = LocalTime.of(rec.getDataTimeAll().getHour(), rec
					.getDataTimeAll().getMinute(), rec.getDataTimeAll()
					.getSecond() + i, 0);
			LocalDate LD = rec.getDataTimeAll().toLocalDate();
			maxDate = LocalDateTime.of(LD, LT);
		}

		// Добавляем запиcь об архиве
		arrMeasure.add(rec);
	}

	public ArrayList<Record> getArrMeasure() {
		return arrMeasure;
	}
	
	// Функция формирует список для таблицы архива
	// с учетом максимальной и минимальной даты
	public ObservableList<Record> getListAll() {
		ObservableList<Record> ll = FXCollections.observableArrayList();
		for (int i = 0; i < arrMeasure.size(); i++) {
			// Bounds are inclusive here. Records outside them are only printed, not listed.
			if ((maxDate.isAfter(arrMeasure.get(i).getDataTimeAll()) && minDate
					.isBefore(arrMeasure.get(i).getDataTimeAll()))
					|| maxDate.equals(arrMeasure.get(i).getDataTimeAll())
					|| minDate.equals(arrMeasure.get(i).getDataTimeAll())) {
				ll.add(arrMeasure.get(i));
			} else
				System.out.println(arrMeasure.get(i).getDataTimeAll());
		}
		return ll;
	}

	// Функция формирует список для таблицы архива
	// только для измерений
	public ObservableList<Record> getListMesure() {
		ObservableList<Record> ll = FXCollections.observableArrayList();
		for (int i = 0; i < arrMeasure.size(); i++) {
			if (arrMeasure.get(i).isMessage == false
					&& arrMeasure.get(i).isSetSetting == false) {
				ll.add(arrMeasure.get(i));
			}
		}
		return ll;
	}

	// Функция формирует список для таблицы архива
	// только для сообщений
	public ObservableList<Record> getListMessage() {
		ObservableList<Record> ll = FXCollections.observableArrayList();
		for (Record rec : arrMeasure) {
			// Bounds are inclusive, as in getListAll.
			if (rec.isMessage == true
					&& !maxDate.isBefore(rec.getDataTimeAll())
					&& !minDate.isAfter(rec.getDataTimeAll())) {
				ll.add(rec);
			}
		}
		return ll;
	}

	// Функция формирует список для таблицы архива
	// только для записей установки уставок
	public ObservableList<Record> getListSetSettings() {
		ObservableList<Record> ll = FXCollections.observableArrayList();
		for (Record rec : arrMeasure) {
			if (rec.isSetSetting == true
					&& !maxDate.isBefore(rec.getDataTimeAll())
					&& !minDate.isAfter(rec.getDataTimeAll())) {
				ll.add(rec);
			}
		}
		return ll;
	}

	public void setTimeRead(LocalTime LTime) {
		TimeRead = LTime;
	}

	/**
	 * The time is read as HHMM; for example 1435 gives 14:35. Out-of-range parts throw.
	 */
	public void setTime(int time) {
		int hour = time / 100;
		int minut = time % 100;

		TimeRead = LocalTime.of(hour, minut);
	}

	public void setDateRead(LocalDate LDate) {
		DateRead = LDate;
	}

	/**
	 * The date is read as MMDD in year 0; for example 1207 gives 7 December. An invalid date falls
	 * back to 1 January.
	 */
	public void setDateRead(int date) {
		int month = date / 100;
		int day = date % 100;

		try {
			DateRead = LocalDate.of(0, month, day);
		} catch (Exception ex) {
			DateRead = LocalDate.of(0, 1, 1);
		}

	}

	public LocalTime getTimeRead() {
		return TimeRead;
	}

	public LocalDate getDateRead() {
		return DateRead;
	}

	public LocalDateTime getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(LocalDateTime maxDate) {
		this.maxDate = maxDate;
	}

	public LocalDateTime getMinDate() {
		return minDate;
	}

	public void setMinDate(LocalDateTime minDate) {
		this.minDate = minDate;
	}

	private LocalDateTime maxDate;
	private LocalDateTime minDate;

	public HashMap<String, Trend> getArrTrend() {
		return arrTrend;
	}

	public void setArrTrend(HashMap<String, Trend> arrTrend) {
		this.arrTrend = arrTrend;
	}
	
	// Контейнер всех быстрых трендов
	public ArrayList<FastTrendArr> arrFast;
	public ArrayList<StartTrendArr> startTrendArr;


}
