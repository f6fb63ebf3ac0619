/*
 * Runs on its own thread to read an archive text file and split it at its colon separators into
 * header, settings, measurement and fast blocks. Each block's four-hex-digit registers are decoded
 * against a ConfigFile chosen by the header's device code and firmware version, and the filled
 * Archive goes to UICore for display. run calls parse, which posts progress through
 * Platform.runLater and leaves either a populated arc or a null arc with an error text. When the
 * separators are missing, parse only sets flagRep; run then calls repStruct so the user can pick a
 * device and firmware from the configuration folders. It waits for flagCancel and calls parse
 * again in repair mode, with zero settings and the whole file as the measurement block.
 * getRepresentation, FormatISA and FormatStringISA are static text converters for setting values
 * and device codes.
 */
package ru.pelrelix.ArchiveParse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.filechooser.FileSystemView;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.FastTrend;
import ru.pelrelix.Archive.FastTrendArr;
import ru.pelrelix.Archive.Record;
import ru.pelrelix.Archive.StartTrendArr;
import ru.pelrelix.ConfigFile.ConfigFile;
import ru.pelrelix.ConfigFile.EnumValue;
import ru.pelrelix.ConfigFile.SettingsValue;
import ru.pelrelix.Parameters.GlobalParameters;
import ru.pelrelix.XMLParser.XMLParser;
import ru.pelrelix.application.UICore;
import ru.pelrelix.application.exception.InfoPortalException;

/**
 * The caller starts this with start(); label, progress bar and stage changes in run and parse are
 * queued through Platform.runLater because this thread is not the JavaFX application thread.
 */
public class ArcParser extends Thread {
	/**
	 * Set by parse when the file lacks the separator structure; once true, later parse calls take
	 * the header from elseISA and elseSoftVer, build zero settings and treat the whole file as
	 * measurements.
	 */
	private boolean flagRep = false;
	/**
	 * Set by cancel() from another thread; parse and parseMeasureBlock check it between stages and
	 * before each record, then clear arc and set error.
	 */
	private boolean cancel = false;
	private File arcFile;
	private ProgressBar progressBar;
	private Label labelInfo;
	/**
	 * Archive under construction; parse leaves it null on cancel or failure, and run uses null
	 * versus non-null to choose between showing the archive and reporting error.
	 */
	private Archive arc;
	private UICore core;
	private Stage stage;
	/**
	 * Each register is written as this many hex characters, so record and setting offsets are
	 * register indexes times four.
	 */
	private static final int REG_SIZE = 4; // Размер регистра
	private static final int REG_HEAD = 6; // Размер стандартного заголовока
											// записи архива
	private String error = "";
	private boolean newFlag; // Если открывается новый архив для добавления их
								// в дерево объектов
	private volatile boolean flagContinue = false;
	/**
	 * Its diagram, trend and fastTrend flags decide which optional parts of the archive parse
	 * builds.
	 */
	private GlobalParameters GP;

	/**
	 * Конструктор объекта
	 * 
	 * @param arcFile
	 *            - файл архива
	 * @param progressBar
	 *            - Полоса прогресса окна
	 * @param labelInfo
	 *            - Надпись окна
	 * @param core
	 *            - Ядро UI
	 * @param stage
	 *            - Окно флоатбара
	 * @param newFlag
	 *            - Если открывается новый архив для добавления их в дерево
	 *            объектов
	 */
	public ArcParser(File arcFile, ProgressBar progressBar, Label labelInfo, UICore core, Stage stage,
			boolean newFlag, GlobalParameters GP) {
		this.GP = GP;
		this.arcFile = arcFile;
		this.progressBar = progressBar;
		this.labelInfo = labelInfo;
		this.core = core;
		this.stage = stage;
		this.newFlag = newFlag;

	}

	/**
	 * Отмена операции разбора
	 */
	public void cancel() {
		// Only raises the flag; parsing stops at its next check, and run then closes the stage and
		// shows the cancel message.
		this.cancel = true;
	}

	@Override
	public void run() {
		// At most two parse passes: the first either builds arc or, when separators are missing,
		// only sets flagRep, after which repStruct shows the repair dialog and the second pass
		// uses the user's device and firmware.
		try {
			parse();
			if (flagRep) {
				repStruct();
				// Polls once a second until a dialog button sets flagCancel; flagContinue then
				// tells which button it was.
				while (true) {
					Thread.sleep(1000);
					if (flagCancel)
						break;
				}
				if (!flagContinue) {
					Platform.runLater(() -> {
						stage.close();
						core.error("Отменено пользователем");
					});
					return;
				} else {
					parse();
				}

			}

			// arcVisual is called directly from this worker thread, not through Platform.runLater.
			if (arc != null)
				core.arcVisual(arc, newFlag); // Отображаем архив в дереве
												// объектов
			else {
				Platform.runLater(() -> {
					stage.close();
					core.error(error);
				});
			}

			// The stage close is queued on this path too, so after an error report the close is
			// requested twice.
			Platform.runLater(() -> {
				stage.close();
			});

			arc = null;

		} catch (Throwable ex) {
			// Any Throwable, including one from the wait or the repair dialog setup, is reported
			// through core.error on the JavaFX thread.
			ex.printStackTrace();
			Platform.runLater(() -> {
				core.error(ex.getMessage());
				stage.close();
			});
		}
	}

	/**
	 * Set by either dialog button to release the polling loop in run; nothing resets it, which
	 * fits run waiting at most once.
	 */
	public volatile boolean flagCancel = false;
	/**
	 * Device code and firmware picked in the repair dialog; -1 means not chosen, the restore
	 * button refuses while either is -1, and ParseHead() copies both into the archive.
	 */
	private volatile int elseISA = -1;
	private volatile int elseSoftVer = -1;

	/***
	 * Основной парсинг
	 * 
	 * @throws InfoPortalException
	 */
	private void parse() throws InfoPortalException {
		// Reads the file, locates the separators, then fills arc stage by stage; every early
		// return leaves arc null with error set, except the first-pass structure failure, which
		// only sets flagRep.
		try {
			Platform.runLater(() -> {
				labelInfo.setText("Считывание архива");
			});

			// Поток для чтения архива
			FileInputStream fstream = new FileInputStream(arcFile);
			// Uses the platform default charset; readLine drops line breaks and the lines are
			// joined without them, so every later offset counts only the remaining characters.
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

			StringBuilder ArcStringBuilder = new StringBuilder();
			String strLine; // Строка, считанная из файла

			while ((strLine = br.readLine()) != null)
				ArcStringBuilder.append(strLine);
			br.close();

			String ArcString = ArcStringBuilder.toString();

			Platform.runLater(() -> {
				// Обновлем полосу прогрессаа
				progressBar.setProgress(0.01);
				labelInfo.setText("Проверка структуры архива");
			});

			if (cancel) { // Если отменил пользователь
				error = "Отменено пользователем";
				arc = null;
				return;
			}

			// Проверяем стуктуру файла
			int lastIndexA0 = 0;
			// Разбиваем архив на составляющие
			int index = ArcString.indexOf(":"); // Позиция первого
															// двоеточия
			int index1 = ArcString.indexOf(":", index + 1); // Позиция второго
															// двоеточия
			int index2 = ArcString.indexOf(":", index1 + 1); // Позиция третьего
																// двоеточия
			if (index2 == -1)
				index2 = ArcString.indexOf(".", index1 + 1);

			// The header ends at the first colon, settings at the second, measurements at the
			// third, or at the first dot after the second colon when there is no third. On the
			// first pass a missing separator ends parse at once; in repair mode the header,
			// settings and measurement blocks do not use these positions.
			if (!((index == -1) || (index1 == -1) || (index2 == -1))) {
			} else if (!flagRep) {
				flagRep = true;
				return;
			}

			// The header is taken from the last "A0-" only when that marker lies exactly 70
			// characters before the first colon; otherwise lastIndexA0 stays 0 and the header is
			// cut from the start of the file.
			if (!flagRep) {
				int buff = ArcString.lastIndexOf("A0-"); // Позиция последней
															// строки A0
				if ((index - buff) == 70) { // если до первого двоеточия 70
											// символов, то подтверждаем что
											// наш заголовок в архиве не
											// поврежден
					lastIndexA0 = buff; // Позиция заголовка
				}
			}

			// A new Archive is made on each pass, so nothing from the first pass carries into the
			// repair pass.
			arc = new Archive();
			arc.path = arcFile.getPath();
			// Считали файл
			if (lastIndexA0 != -1) {

				Platform.runLater(() -> {
					// Обновлем полосу прогресса
					progressBar.setProgress(0.02);
					labelInfo.setText("Парсинг Файла конфигурации");
				});

				// Разбираем шапку
				if (flagRep) {
					ParseHead();
				} else {
					String headBlock = ArcString.substring(lastIndexA0, index); // Делим
																				// на
																				// блоки
					ParseHead(headBlock);
				}

				if (cancel) { // Если отменил пользователь
					arc = null;
					error = "Отменено пользователем";
					return;
				}

				// Парсим файл конфигурации под прибор
				ConfigFile conf = XMLParser.Parse(arc.ISA, arc.softwareVersion);
				if (conf == null) {
					StringBuffer soft = new StringBuffer(String.format("%03d", arc.softwareVersion));
					// The version is shown with a dot before its last two digits, e.g. 105 becomes
					// "1.05" and 5 becomes "0.05".
					soft.insert(soft.length() - 2, ".");
					// FormatISA renders the code in folder style, e.g. 1234 becomes "34_012".
					error = "Не найден файл конфигурации " + FormatISA(arc.ISA) + " для версии прошивки "
							+ soft.toString();
					arc = null;
					return;
				}

				Platform.runLater(() -> {
					// Обновлем полосу прогресса
					progressBar.setProgress(0.05);
					labelInfo.setText("Разбор блока уставок");
				});

				String settingBlock;
				// Repair mode builds one zero register per configured setting, e.g. 12 settings
				// give 48 zero characters, so each setting whose position lies inside decodes to
				// 0; otherwise the block ends one character before the second colon.
				if (flagRep) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < conf.getSetting().size(); i++) {
						sb.append("0000");
					}
					settingBlock = sb.toString();
				} else
					settingBlock = ArcString.substring(index + 1, index1 - 1); // БЛок
																				// уставок

				String measureBlock = null;
				// Блок измерений
				if (flagRep) {
					// In repair mode the whole file, header included, is scanned as records;
					// parseMeasureBlock slides one character at a time past anything that does not
					// decode.
					measureBlock = ArcString;
				} else {
					// Type 0 measurements stop one character before the third separator, type 1
					// runs to the last character but one, and for any other type measureBlock
					// stays null.
					if (conf.type == 0)
						measureBlock = ArcString.substring(index1 + 1, index2 - 1);
					else if (conf.type == 1) {
						measureBlock = ArcString.substring(index1 + 1, ArcString.length() - 1);
					}
				}
				// Блок аварий
				String fastBlock = ArcString.substring(index2 + 1);
				arc.setConfig(conf); // Добавляем в архив конфигурационный файл
				arc.name = conf.device_name;

				// parseSettingsBlock returns the same arc it was given, so its result is not
				// needed.
				parseSettingsBlock(settingBlock, arc, conf); // Парсим блок
																// уставок

				Platform.runLater(() -> {
					// Обновлем полосу прогресса
					progressBar.setProgress(0.15);
					labelInfo.setText("Разбор блока измерений");
				});

				parseMeasureBlock(measureBlock, conf); // Парсим блок

				if (cancel) { // Если отменил пользователь
					arc = null;
					error = "Отменено пользователем";
					return;
				}

				Platform.runLater(() -> {
					// Обновлем полосу прогресса
					progressBar.setProgress(0.9);
					labelInfo.setText("Разбор блока аварий");
				});

				// Fast records are parsed only when the configuration has fast channels and
				// GP.fastTrend is on; otherwise arc.arrFast is left as built by Archive.
				if ((conf.fastSize != 0) && !(conf.arrFast.isEmpty())) // Если
																		// ревард
																		// не
																		// равен
																		// 0 и
																		// массив
																		// ревардов
																		// не
																		// пустой
					if (GP.fastTrend) {
						arc = parseFastBlock(fastBlock, conf, arc);
					}

			} else
				System.out.println("error");
		} catch (Exception ex) {
			// Only Exception is caught here; an Error thrown while parsing reaches the catch in
			// run instead.
			ex.printStackTrace();
			// A half-built archive is not shown: run reports the error instead.
			arc = null;
			error = ex instanceof InfoPortalException ? ex.getMessage() : "Архив поврежден";
		}
	}

	// Разбор шапки
	private void ParseHead(String HeadBlock) {
		// Fields are four hex digits separated by one character: device code at characters 3 to 7,
		// then Deposit, Bush and Bore, characters 23 to 32 not read, then serial number, read
		// date, time and firmware at 48 to 52; e.g. "04D2" decodes to 1234.
		arc.ISA = Integer.decode("0x" + HeadBlock.substring(3, 7));
		arc.Deposit = Integer.decode("0x" + HeadBlock.substring(8, 12));
		arc.Bush = Integer.decode("0x" + HeadBlock.substring(13, 17));
		arc.Bore = Integer.decode("0x" + HeadBlock.substring(18, 22));
		arc.SerialNumebr = Integer.decode("0x" + HeadBlock.substring(33, 37));
		arc.setDateRead(Integer.decode("0x" + HeadBlock.substring(38, 42)));
		arc.setTime(Integer.decode("0x" + HeadBlock.substring(43, 47)));
		arc.softwareVersion = Integer.decode("0x" + HeadBlock.substring(48, 52));
	}

	/**
	 * Repair-mode header: only the device code and firmware come from the dialog, every other
	 * field is zero.
	 */
	private void ParseHead() {
		arc.ISA = elseISA;
		arc.Deposit = 0;
		arc.Bush = 0;
		arc.Bore = 0;
		arc.SerialNumebr = 0;
		arc.setDateRead(0);
		arc.setTime(0);
		arc.softwareVersion = elseSoftVer;
	}

	// Разбор архива
	/**
	 * Парсит блок измерений
	 * 
	 * @param measureBlock
	 * @param conf
	 */
	private void parseMeasureBlock(String measureBlock, ConfigFile conf) {
		// Maps each diagram name to a count per enumeration value text; counts start at zero so
		// the record loop can increment them, and entries still zero at the end are removed.
		HashMap<String, HashMap<String, Integer>> diagrams = (new HashMap<String, HashMap<String, Integer>>());
		if (GP.diagram == true) {
			for (int i = 0; i < conf.arrDiagram.size(); i++) {
				Iterator<Entry<Integer, Integer>> its = conf.arrDiagram.get(i).masks.entrySet().iterator();
				// All masks of a diagram count into one map.
				HashMap<String, Integer> buff = new HashMap<String, Integer>();
				while (its.hasNext()) {
					Entry<Integer, Integer> pairs = its.next();
					HashMap<Integer, EnumValue> enums = conf.getEnumreation(pairs.getValue()).getArrEnumvalue();
					Iterator<Entry<Integer, EnumValue>> it = enums.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, EnumValue> pair = it.next();
						// Values with the same text under different masks of one diagram share a
						// single counter.
						buff.put(pair.getValue().Value, 0);
					}
				}
				diagrams.put(conf.arrDiagram.get(i).Name, buff);
			}
		}
		boolean flagCRCandREP = false;// Контрольная сумма
		if (flagCRCandREP) {
			Platform.runLater(() -> {
				labelInfo.setText("Проверка целостности блока измерений ");
			});
		} else {
			// Type 1 records lack the hour register, so their header is five registers instead of
			// six; flagType shifts every later offset back one register.
			int flagType = 0;
			if (conf.type == 1)
				flagType = -1;
			int crc = 0;
			// With CRC_measure each record ends with one extra register, which is not decoded but
			// counts toward the record length.
			if (conf.CRC_measure) {
				crc = 1;
			}
			ArrayList<Record> buffRecord = new ArrayList<Record>();
			HashMap<LocalDateTime, StartTrendArr> buffHashRecord = new HashMap<LocalDateTime, StartTrendArr>();

			double procentP = (double) 70 / (measureBlock.length() / (REG_HEAD + flagType) * REG_SIZE
					+ conf.Measure_size * (REG_SIZE + crc));
			double progress = 0;
			double procentSize = 1;
			// Record length in characters, e.g. type 0 with Measure_size 10 and no CRC gives 6*4 +
			// 10*4 = 64; type 1 with CRC gives 5*4 + 11*4 = 64 as well.
			for (int i = 0; i < measureBlock.length(); i += (REG_HEAD + flagType) * REG_SIZE
					+ (conf.Measure_size + crc) * REG_SIZE) {
				if (cancel) { // Если отменил пользователь
					arc = null;
					error = "Отменено пользователем";
					return;
				}
				progress += procentP * procentSize;
				double inf = progress * 100;
				// inf and pp are copies because the lambda may capture only effectively final
				// locals; the bar shows 0.1 plus the accumulated progress.
				double pp = progress;
				Platform.runLater(() -> {
					labelInfo.setText("Открытие блока измерений " + ((int) inf) + " %");
					// Обновлем полосу прогресса
					progressBar.setProgress(0.2 + pp - 0.1);
				});
				// The catch below sets this to 0, so the iteration after a failed record adds no
				// progress before it is reset here.
				procentSize = 1;

				int Marker = 0;
				int year = 0;
				int date = 0;
				int hour = 0;
				int time = 0;
				int key = 0;

				try {
					// substring throws when less than a full record remains, which sends a short
					// tail to the catch below.
					String record = measureBlock.substring(i,
							i + (REG_HEAD + flagType) * REG_SIZE + ((conf.Measure_size + crc) * REG_SIZE));

					// Type 0 header order is marker, year, date, hour, time, key; type 1 drops
					// hour and stores the year after time.
					if (conf.type == 0) {
						Marker = Integer.decode("0x" + record.substring(0, REG_SIZE));
						year = Integer.decode("0x" + record.substring(REG_SIZE, REG_SIZE * 2));
						date = Integer.decode("0x" + record.substring(REG_SIZE * 2, REG_SIZE * 3));
						hour = Integer.decode("0x" + record.substring(REG_SIZE * 3, REG_SIZE * 4));
						time = Integer.decode("0x" + record.substring(REG_SIZE * 4, REG_SIZE * 5));
						key = Integer.decode("0x" + record.substring(REG_SIZE * 5, REG_SIZE * 6));
					} else if (conf.type == 1) {
						Marker = Integer.decode("0x" + record.substring(0, REG_SIZE));
						date = Integer.decode("0x" + record.substring(REG_SIZE, REG_SIZE * 2));
						time = Integer.decode("0x" + record.substring(REG_SIZE * 2, REG_SIZE * 3));
						year = Integer.decode("0x" + record.substring(REG_SIZE * 3, REG_SIZE * 4));
						key = Integer.decode("0x" + record.substring(REG_SIZE * 4, REG_SIZE * 5));
						flagType = -1;
					}

					Record rec = new Record(conf);

					if (conf.type == 1)
						rec.setDataTimeType1(year, date, time);
					else if (conf.type == 0)
						rec.setDataTime(year, date, hour, time);

					// The low byte of key selects the enumeration value and the remaining bits
					// form the message mask, e.g. key 0x0203 gives mess 3 and mask 0x0200.
					int mess = key & 255;
					int mask = key - mess;
					rec.mask = mask;
					if (GP.diagram == true) {
						for (int l = 0; l < conf.arrDiagram.size(); l++) {
							// A record counts toward each diagram whose masks include its mask; a
							// value absent from the counter map makes the unboxing throw, which is
							// ignored.
							if (conf.arrDiagram.get(l).masks.containsKey(mask)) {
								try {
									int count = diagrams.get(conf.arrDiagram.get(l).Name)
											.get(conf.getEnumValue(conf.arrDiagram.get(l).masks.get(mask), mess).Value)+1;
									String value = conf.getEnumValue(conf.arrDiagram.get(l).masks.get(mask), mess).Value;
									diagrams.get(conf.arrDiagram.get(l).Name).put(value, count);
								} catch (Exception e) {}
							}
						}
					}

					// The message type for the mask picks the decoding; a type without a case gets
					// no message, colour or parameters here but is still added below.
					switch (conf.getMessage(mask).type) {

					case 1: // Если это обычная запись
						rec.isMessage = false;
						rec.isSetSetting = false;
						// Colour comes from the value's enumeration entry; if that lookup fails
						// the record is drawn black with a one-space message.
						try {
							rec.setColor(conf.getEnumValue(conf.getMessage(mask).id, mess).Color);
							rec.setMessage("");
						}catch (Exception ex) {
							rec.setColor("000000");
							rec.setMessage(" ");
						}
						for (int j = 0; j < conf.Measure_size; j++) {
							// Measurement j is the register j places after the header.
							int parameter = Integer.decode(
									"0x" + record.substring((REG_HEAD + flagType) * REG_SIZE + j * REG_SIZE,
											(REG_HEAD + 1 + flagType) * REG_SIZE + j * REG_SIZE));
							rec.setParametr(parameter, conf.getMeasure(j).priority, j, 1);
						}

						if (GP.trend) {
							this.arc.addTrend(rec);
						}

						// Пробуем увеличить буферные записи для Стартовых
						// значения
						
						if (GP.trend) {
							// Each pending start trend, keyed by the time of the message that
							// opened it, takes this record while its size is at most 20; the first
							// record after it passes 20 moves it to arc.startTrendArr instead.
							Iterator<Entry<LocalDateTime, StartTrendArr>> its = buffHashRecord.entrySet().iterator();
							while (its.hasNext()) {
								Entry<LocalDateTime, StartTrendArr> pairs = its.next();
								try {
									if (pairs.getValue().size <= 20) {
										pairs.getValue().addTrend(rec, conf);
									} else {
										arc.startTrendArr.add(pairs.getValue());
										its.remove();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
						break;

					case 2: // Если это запись изменения уставки
						rec.isMessage = false;
						rec.isSetSetting = true;

						String Mark; // Для вывода кем произошел сброс
						// Marker 0 gives the " (Оператор)" suffix and any other value "
						// (Автоматически)"; only type 0 uses it, type 1 appends the message's own
						// text.
						if (Marker == 0)
							Mark = " (Оператор)";
						else
							Mark = " (Автоматически)";
						// After the header come the setting's value in the message's enumeration,
						// then the old value, then the new one; that enumeration entry's index
						// selects the SettingsValue.
						int setting = Integer
								.decode("0x" + record.substring((REG_HEAD + flagType) * REG_SIZE, (REG_HEAD + 1 + flagType) * REG_SIZE));
						rec.setColor("000000");

						String oldSetting;
						String newSetting;
						// val_enum_id of -1 or 0 means numeric values shown through
						// getRepresentation with format_id; any other id names the enumeration
						// whose texts are shown.
						if ((conf.getSetting().get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).val_enum_id == -1)
								|| (conf.getSetting()
										.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).val_enum_id == 0)) {
							// Если уставка с форматом
							oldSetting = getRepresentation(
									Integer.decode("0x" + record.substring((REG_HEAD + 1 + flagType) * REG_SIZE,
											(REG_HEAD + 2 + flagType) * REG_SIZE)),
									conf.getSetting()
											.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).format_id);
							newSetting = getRepresentation(
									Integer.decode("0x" + record.substring((REG_HEAD + 2 + flagType) * REG_SIZE,
											(REG_HEAD + 3 + flagType) * REG_SIZE)),
									conf.getSetting()
											.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).format_id);
						} else {
							// Если уставка с энумерацией
							oldSetting = conf
									.getEnumValue(
											conf.getSetting()
													.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).val_enum_id,
											Integer.decode("0x" + record.substring((REG_HEAD + 1 + flagType) * REG_SIZE,
													(REG_HEAD + 2 + flagType) * REG_SIZE)))
									.Value;
							newSetting = conf
									.getEnumValue(
											conf.getSetting()
													.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).val_enum_id,
											Integer.decode("0x" + record.substring((REG_HEAD + 2 + flagType) * REG_SIZE,
													(REG_HEAD + 3 + flagType) * REG_SIZE)))
									.Value;
						}

						// A non-empty dimension is placed after the setting name, following a
						// comma.
						if (!conf.getSetting()
								.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).dimension.equals("")) {
							if (conf.type == 1) {
								rec.setMessage("Изменение уставки "
										+ conf.getEnumValue(conf.getMessage(mask).id, setting).Value + ", "
										+ conf.getSetting()
												.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).dimension
										+ " " + oldSetting + " >>> " + newSetting + conf.getMessage(mask).mess);
							} else if (conf.type == 0) {
								rec.setMessage("Изменение уставки "
										+ conf.getEnumValue(conf.getMessage(mask).id, setting).Value + ", "
										+ conf.getSetting()
												.get(conf.getEnumValue(conf.getMessage(mask).id, setting).index).dimension
										+ " " + oldSetting + " >>> " + newSetting + Mark);
							}
						} else {
							if (conf.type == 1) {
								rec.setMessage("Изменение уставки "
										+ conf.getEnumValue(conf.getMessage(mask).id, setting).Value + " "
										+ oldSetting + " >>> " + newSetting + conf.getMessage(mask).mess);
							} else if (conf.type == 0) {
								rec.setMessage("Изменение уставки "
										+ conf.getEnumValue(conf.getMessage(mask).id, setting).Value + " "
										+ oldSetting + " >>> " + newSetting + Mark);

							}
						}

						// Setting-change records hold no measurements; each parameter is set to 0
						// in mode 2 with the measure's position instead of its priority.
						for (int j = 0; j < conf.Measure_size; j++) {
							rec.setParametr(0, conf.getMeasure(j).position, j, 2);
						}
						break;

					case 3:
						rec.isMessage = true;
						rec.isSetSetting = false;
						// Event text is the enumeration name followed by the value text for mess.
						rec.setMessage(conf.getMessageEnum(conf.getMessage(mask).id) + " "
								+ conf.getEnumValue(conf.getMessage(mask).id, mess).Value);
						rec.setColor(conf.getEnumValue(conf.getMessage(mask).id, mess).Color);

						for (int j = 0; j < conf.Measure_size; j++) {
							int parameter = Integer.decode(
									"0x" + record.substring((REG_HEAD + flagType) * REG_SIZE + j * REG_SIZE,
											((REG_HEAD + 1 + flagType) * REG_SIZE) + j * REG_SIZE));
							rec.setParametr(parameter, conf.getMeasure(j).priority, j, 3);
						}
						// Создаем стартовый тренд для сообщения
						if (GP.trend) {
							// Only masks listed in startTrendsParam open a start trend; it is
							// keyed by the record time, so another such message with the same time
							// replaces the pending one.
							for (int j = 0; j < conf.startTrendsParam.size(); j++) {
								if (mask == conf.startTrendsParam.get(j).mask) {
									try {
										StartTrendArr sta = new StartTrendArr(rec.getMessage(), rec.getDataTimeAll(),
												mask);
										buffHashRecord.put(rec.getDataTimeAll(), sta);
										break;
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						}
						break;
					}

					// Keeps at most the ten latest records.
					if (buffRecord.size() >= 10)
						buffRecord.remove(0);

					buffRecord.add(rec);
					arc.addRecord(rec);
				} catch (Exception ex) {
					// On any failure i moves back so that after the loop adds a full record length
					// it has advanced one character, e.g. with 64-character records i = 128
					// becomes 65 and then 129; scanning slides until records decode again.
					i = i - ((REG_HEAD + flagType) * REG_SIZE) - ((conf.Measure_size + crc) * REG_SIZE) + 1;
					procentSize = 0;
				}

			}

			// добавляем в список оставшиеся стартовые тренды
			Iterator<Entry<LocalDateTime, StartTrendArr>> its = buffHashRecord.entrySet().iterator();
			// Start trends still pending when the block ends are kept even with fewer than 21
			// records.
			while (its.hasNext()) {
				Entry<LocalDateTime, StartTrendArr> pairs = its.next();
				arc.startTrendArr.add(pairs.getValue());
				its.remove();
			}
		}

		// Values that never occurred are dropped before the map is stored; with GP.diagram off the
		// stored map is empty.
		Iterator<Entry<String, HashMap<String, Integer>>> it = diagrams.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, HashMap<String, Integer>> pair = it.next();
		    Iterator<Entry<String, Integer>> its = pair.getValue().entrySet().iterator();
		    while(its.hasNext()) {
		    	Entry<String, Integer> pairD = its.next();
		    	if(pairD.getValue()==0)
		    		its.remove();
		    }
		}
		arc.setArrDiagram(diagrams);
	}

	private static Archive parseSettingsBlock(String settingsBlock, Archive arc, ConfigFile conf)
			throws InfoPortalException {

		// Reads the register at each setting's position, e.g. position 3 covers characters 12 to
		// 16; settings with no position, an out-of-range or non-hex register, or a failing
		// addSetting are skipped, and build also gets the raw block.
		Iterator<Entry<Integer, SettingsValue>> it = conf.getSetting().entrySet().iterator();
		SettingBuilder settingBuilder = new SettingBuilder(conf);
		while (it.hasNext()) {
			try {
				Map.Entry<Integer, SettingsValue> pair = it.next();

				if (pair.getValue().position == null)
					continue;
				int value;
				try {
					value = Integer.decode(
							"0x" + settingsBlock.substring(pair.getValue().position * REG_SIZE, pair.getValue().position * REG_SIZE + REG_SIZE));
				} catch (Exception ex) {
					continue;
				}
				settingBuilder.addSetting(pair.getValue().index, value);
			} catch (Exception e) {
			}
		}

		arc.setSetting(settingBuilder.build(settingsBlock));

		return arc;
	}

	/**
	 * Парсит блок аварий
	 * 
	 * @param fastBlock
	 * @param conf
	 * @param arc
	 * @return
	 */
	public Archive parseFastBlock(String fastBlock, ConfigFile conf, Archive arc) {
		int Marker = 0;
		int year = 0;
		int date = 0;
		int hour = 0;
		int time = 0;
		int key = 0;
		String record = null;

		// The block is cut into groups of fastRecordCount sub-records of fastSize + 5 registers
		// each, e.g. fastSize 3 and fastRecordCount 2 give 32-character sub-records and
		// 64-character groups.
		for (int i = 0; i < fastBlock.length(); i += (conf.fastSize + 5) * REG_SIZE * conf.fastRecordCount) {
			// A group that fails anywhere, such as a short last group or arrFast holding fewer
			// entries than sub-records, is dropped whole and the next group is tried.
			try {
				record = fastBlock.substring(i, i + (conf.fastSize + 5) * REG_SIZE * conf.fastRecordCount);

				// A group's time comes from the first registers of its first sub-record.
				Marker = Integer.decode("0x" + record.substring(0, REG_SIZE));
				year = Integer.decode("0x" + record.substring(REG_SIZE, REG_SIZE * 2));
				date = Integer.decode("0x" + record.substring(REG_SIZE * 2, REG_SIZE * 3));
				hour = Integer.decode("0x" + record.substring(REG_SIZE * 3, REG_SIZE * 4));
				time = Integer.decode("0x" + record.substring(REG_SIZE * 4, REG_SIZE * 5));
				key = Integer.decode("0x" + record.substring(REG_SIZE * 5, REG_SIZE * 6));

				FastTrendArr fastTrendArr = new FastTrendArr(year, date, hour, time);
				int ind = -1;
				// ind counts sub-records within the group and picks the arrFast channel for name,
				// format and coefficient.
				for (int j = 0; j < record.length(); j += (conf.fastSize + 5) * REG_SIZE) {
					ind += 1;
					String subRecord = record.substring(j, j + (conf.fastSize + 5) * REG_SIZE);

					ArrayList<Integer> vals = new ArrayList<Integer>();

					// Values start at the sixth register of each sub-record; each is multiplied by
					// the channel coefficient and truncated, e.g. 0x0064 with coefficient 0.5
					// gives 50.
					for (int k = 5 * REG_SIZE; k < subRecord.length(); k += REG_SIZE) {
						int value = (int) (Integer.decode("0x" + subRecord.substring(k, k + REG_SIZE))
								* conf.arrFast.get(ind).coefficient);
						vals.add(value);
					}
					fastTrendArr.arrFast.add(new FastTrend(conf.arrFast.get(ind).name, conf.arrFast.get(ind).format,
							vals));
				}
				arc.arrFast.add(fastTrendArr);
			} catch (Exception e) {
			}

		}

		return arc;
	}

	public int[] repArc() {

		return null;

	}

	/**
	 * Преобразует число в формат представления
	 * 
	 * @param val
	 *            - <int> число в формате int
	 * @param Format
	 *            - <Integer>
	 * @return строку с преобразованными значениями
	 */
	public static String getRepresentation(int val, Integer Format) {
		String result = "";
		Integer value = val;

		// 65534 yields "----" whatever the format.
		if (value == 65534) {
			return "----";
		}

		switch (Format) {

		case 0:
			return value.toString();

		// One implied decimal, e.g. 123 gives "12.3" and -45 gives "-4.5".
		case 1:
			if (value < 0) {
				value = value * (-1);
				return "-" + value / 10 + "." + value % 10;
			} else
				return value / 10 + "." + value % 10;
		// Two decimals, e.g. 1205 gives "12.05".
		case 2:
			int tail = value % 100;
			result = value / 100 + ".";
			if (tail < 10) {
				result += "0";
			}
			result += tail;
			return result;
		// Three decimals with the fraction left-padded, e.g. 12045 gives "12.045" and 7003 gives
		// "7.003".
		case 3:
			result = (value / 1000 + ".");
			int tmp = value % 1000;
			int nDigits = 1;

			while (tmp >= 10) {
				tmp = tmp / 10;
				nDigits++;
			}

			for (int i = 0; i < 3 - nDigits; i++) {
				result += "0";
			}
			result += value % 1000;

			return result;
		// Offset by 32768 with an explicit sign, e.g. 32770 gives "+2" and 32760 gives "-8".
		case 4:
			if ((value - 32768) >= 0)
				return "+" + (value - 32768);
			else
				return "-" + Integer.valueOf(32768 - value).toString();

		// Same offset with one decimal, e.g. 32800 gives "+3.2".
		case 5:
			if ((value - 32768) >= 0)
				return "+" + ((value - 32768) / 10 + "." + ((value - 32768) % 10));
			else
				return "-" + (((32768 - value) / 10) + "." + ((32768 - value) % 10));

		// Divides by 60 and pads the remainder to two digits, e.g. 125 gives "2ч05".
		case 6:
			if ((value % 60) < 10)
				return value / 60 + "ч0" + value % 60;
			else
				return value / 60 + "ч" + value % 60;

		// Same split by 60, e.g. 75 gives "1м15".
		case 7:
			if (value % 60 < 10)
				return value / 60 + "м0" + value % 60;
			else
				return value / 60 + "м" + value % 60;
		// Reads the value as month*100 + day and prints day/month, e.g. 1205 gives "05/12".
		case 8:
			int month = value / 100;
			int date = value % 100;
			if (date < 10) {
				result = "0";
			}

			result += date + "/";
			if (month < 10) {
				result += "0";
			}
			result += month;
			return result;
		// Reads hours*100 + minutes, e.g. 905 gives "09:05".
		case 9:
			int hours = value / 100;
			int minutes = value % 100;
			if (hours < 10) {
				result = "0";
			}
			result += hours + ":";
			if (minutes < 10) {
				result += "0";
			}
			result += minutes;
			return result;

		// Lowercase hex padded to four digits plus "h", e.g. 255 gives "00ffh".
		case 10:
			String tmp2 = Integer.toHexString(value);
			for (int i = 0; i < 4 - tmp2.length(); i++) {
				result = result + "0";
			}
			result += Integer.toHexString(value) + "h";
			return result;

		// Values of 32768 and above count down from 65535, e.g. 65530 gives "-5"; lower values get
		// a plus sign.
		case 21:
			if (((value - 32768) >= 0))
				return "-" + (65535 - value);
			else
				return "+" + (value);
		// Same with one decimal, e.g. 65525 gives "-1.0" and 123 gives "+12.3".
		case 22:
			if ((value - 32768) >= 0)
				return "-" + ((65535 - value) / 10 + "." + ((65535 - value) % 10));
			else
				return "+" + ((value) / 10 + "." + ((value) % 10));

		// Same with two decimals, e.g. 1234 gives "+12.34" and 65435 gives "-1.00".
		case 23:
			if ((value - 32768) >= 0)
				return "-" + ((65535 - value) / 100 + "." + (65535 - value) % 100 / 10 + (65535 - value) % 100 % 10);
			else
				return "+" + ((value) / 100 + "." + (value) % 100 / 10 + (value) % 100 % 10);
		// Lowercase hex without padding.
		case 24:
			return Integer.toHexString(value);

		case 25:
			return Integer.toHexString(value);

		// Same as format 1, e.g. -45 gives "-4.5".
		case 26:
			if (value < 0) {
				value = value * (-1);
				return "-" + value / 10 + "." + value % 10;
			} else
				return value / 10 + "." + value % 10;

		// High byte before the separator, low byte after, e.g. 0x0A05 gives "10ч05".
		case 67:
			if (value % 256 < 10)
				return value / 256 + "ч0" + value % 256;
			else
				return value / 256 + "ч" + value % 256;

		default:
			return value.toString();

		}
	}

	/**
	 * E.g. 1234 gives "34_012" and 305 gives "05_003"; FormatStringISA turns such text back into
	 * the number.
	 */
	public static String FormatISA(int ISA) {
		String result = "";
		// Последние две цифры
		if (ISA % 100 < 10)
			result += "0";
		result += ISA % 100 + "_";
		// Остальные цифры, дополненные нулями до трех
		int nDigits = 1;
		int tmp = ISA / 100;
		while (tmp >= 10) {
			tmp = tmp / 10;
			nDigits++;
		}
		for (int i = 0; i < 3 - nDigits; i++) {
			result += "0";
		}
		result += ISA / 100;

		return result;
	}

	/**
	 * Ремонт структуры архива, показ диалогового окна
	 */
	private void repStruct() {
		// Each device is a folder under the user's default directory, holding Name.txt and one
		// folder per firmware version.
		String pathConf = FileSystemView.getFileSystemView().getDefaultDirectory().getPath()
				+ "/InfoPortal_v3/configuration/";
		File dir = new File(pathConf);

		// Display name from Name.txt to folder name; the folder name is later passed to
		// FormatStringISA.
		HashMap<String, String> arrISA = new HashMap<String, String>();// Массив
																		// Устройств
		HashMap<String, Integer> arrSoft = new HashMap<String, Integer>();// Массив
																			// версий
																			// ПО
		HashMap<String, ArrayList<String>> arrISASoft = new HashMap<String, ArrayList<String>>();

		for (File item : dir.listFiles()) {
			if (item.isDirectory()) {
				// Читаем файлы конфигурации и записываем их в список
				try {
					FileInputStream fstream = new FileInputStream(item.getPath() + "/Name.txt");
					BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
					// Only the first line of Name.txt is used as the device's shown name.
					String name = br.readLine();
					br.close();
					arrISA.put(name, item.getName());

					ArrayList<String> arr = new ArrayList<String>();// Массив
																	// для
																	// временного
																	// хранения
																	// данных

					// Получем информацию по версии ПО
					for (File items : item.listFiles()) {
						if (items.isDirectory()) {
							String str = items.getName();
							int valsoft = -1;
							String softVersion = "";
							// A plain numeric folder gets a dot before its last two digits, e.g. 7
							// gives "00.07", 42 gives "00.42" and 105 gives "1.05".
							if (str.indexOf("-") == -1) {
								int Soft = Integer.parseInt(str);
								valsoft = Soft;

								if (Soft <= 9) {
									softVersion = "00.0" + Integer.toString(Soft);
								} else if ((Soft >= 10) && (Soft <= 99))
									softVersion = "00." + Integer.toString(Soft);
								else {
									StringBuffer soft = new StringBuffer(Integer.toString(Soft));
									if (soft.toString().equals(""))
										continue;
									soft.insert(soft.length() - 2, ".");
									softVersion = soft.toString();
								}

							} else {
								// A folder named a-b is shown as a range and b is the stored
								// number, e.g. 100-205 gives "1.00 - 2.05"; a nonzero part under
								// two digits makes insert throw, so raw numbers are shown, e.g. "5
								// - 205".
								int a = Integer.parseInt(str.substring(0, str.lastIndexOf("-")));
								int b = Integer.parseInt(str.substring((str.lastIndexOf("-") + 1)));
								valsoft = b;

								StringBuffer softA = new StringBuffer(Integer.toString(a));
								StringBuffer softB = new StringBuffer(Integer.toString(b));
								try {
									if (a == 0) {
										softA = new StringBuffer("0.00");
									} else
										softA.insert(softA.length() - 2, ".");

									if (b == 0)
										softB = new StringBuffer("0.00");
									else
										softB.insert(softB.length() - 2, ".");

									softVersion = softA.toString() + " - " + softB.toString();
								} catch (Exception ex) {
									softVersion = a + " - " + b;
								}
							}
							arrSoft.put(softVersion, valsoft);
							arr.add(softVersion);
						}
					}
					arrISASoft.put(name, arr);

				} catch (Exception ex) {
					// A failure ends reading of that device's remaining folders and is printed to
					// the console.
					ex.printStackTrace();
				}

			}
		}

		// Kept so either dialog button can restore the progress view.
		Scene progressScene = stage.getScene();
		// The dialog is built on the JavaFX thread while run keeps polling flagCancel on the
		// worker thread.
		Platform.runLater(() -> {

			Label infoLabel = new Label("Повреждена струтура архива");
			Label secondLabel = new Label("Для попытки восстановить архив выберите устройство и версию ПО");
			// Создаем новое окно
			VBox secondaryLayout = new VBox();
			Button cancelButton = new Button();
			cancelButton.setText("Отмена");

			secondaryLayout.setSpacing(10);
			secondaryLayout.setPadding(new Insets(10, 10, 10, 10));
			secondaryLayout.getChildren().addAll(infoLabel, secondLabel);
			Scene secondScene = new Scene(secondaryLayout, 430, 230);

			VBox selectParam = new VBox(); // основной
			HBox paramISA = new HBox(); // Устройство

			ArrayList<String> arrViewISA = new ArrayList<String>();
			Iterator<Entry<String, String>> it = arrISA.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				arrViewISA.add(pair.getKey());
			}

			ObservableList<String> lISA = FXCollections.observableArrayList(arrViewISA);

			ChoiceBox<String> listISA = new ChoiceBox<String>(lISA);
			listISA.setMinWidth(200);

			ChoiceBox<String> listSoft = new ChoiceBox<String>();
			listSoft.setMinWidth(200);

			ChangeListener<String> changeSoftListener = new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
					// Volatile write read by ParseHead() on the worker thread.
					if (arg0.getValue() != null)
						elseSoftVer = arrSoft.get(arg0.getValue());
					else
						elseSoftVer = -1;

				}
			};
			ChangeListener<String> changeISAListener = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
					if (arg0.getValue() != null) {
						// Choosing a device replaces the version list with that device's versions
						// and converts its folder name back to a device code.
						ObservableList lSoft = FXCollections.observableArrayList(arrISASoft.get(arg0.getValue()));
						listSoft.setItems(lSoft);
						elseISA = FormatStringISA(arrISA.get(arg0.getValue()));
					} else
						elseISA = -1;
				}
			};

			listISA.getSelectionModel().selectedItemProperty().addListener(changeISAListener);
			listSoft.getSelectionModel().selectedItemProperty().addListener(changeSoftListener);

			paramISA.getChildren().addAll(new Label("Устройство "), listISA);

			HBox paramSoft = new HBox();

			selectParam.setPadding(new Insets(5, 5, 5, 5));
			paramSoft.getChildren().addAll(new Label("Версия ПО  "), listSoft);

			selectParam.setSpacing(10);
			selectParam.setStyle("-fx-border-width: 2px 2px 2px 2px; -fx-border-color: gray");
			selectParam.getChildren().addAll(new Label("Параметры"), paramISA, paramSoft);
			secondaryLayout.getChildren().add(selectParam);

			Button okButton = new Button("Восстановить");
			okButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {

					// Restore needs both choices; flagContinue is written before flagCancel so
					// run, which waits on flagCancel, sees the choice.
					if ((elseISA != -1) && (elseSoftVer != -1)) {
						flagContinue = true;
						flagCancel = true;
						stage.setScene(progressScene);
					} else {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("Ошибка");
						alert.setHeaderText("Выберите устройство и версию ПО");
						ButtonType ok = new ButtonType("Ok");
						alert.getButtonTypes().clear();
						alert.getButtonTypes().addAll(ok);
						Optional option = alert.showAndWait();
						if (option.get() == null) {
						} else if (option.get() == ok) {
						}
					}
				}

			});

			cancelButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					// Cancel makes run close the stage and report the cancel message.
					flagContinue = false;
					flagCancel = true;
					stage.setScene(progressScene);
				}
			});

			stage.setScene(secondScene);
			HBox buttonPane = new HBox();
			buttonPane.setSpacing(250);
			buttonPane.getChildren().addAll(okButton, cancelButton);
			secondaryLayout.getChildren().add(buttonPane);
		});
		// From here the window's own close request is consumed, so the user can leave only through
		// the buttons; run closes the stage itself.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent event) {
				event.consume();
			}

		});
	}

	/**
	 * E.g. "34_012" gives 12*100 + 34 = 1234; text that is not numeric around the last underscore
	 * throws NumberFormatException.
	 */
	private static int FormatStringISA(String ISA) {
		int low = Integer.parseInt(ISA.substring(ISA.lastIndexOf("_") + 1));
		int high = Integer.parseInt(ISA.substring(0, ISA.lastIndexOf("_")));
		return low * 100 + high;
	}
}
