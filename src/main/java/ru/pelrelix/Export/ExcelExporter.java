/*
 * Builds a legacy .xls workbook from the active archive on a worker thread and writes it to the
 * chosen file, showing progress in JavaFX controls. run() adds sheets in a fixed order: mixed
 * archive, setting changes, system messages, then one sheet per selected settings set, each gated
 * by a key in exportFlags. getRepresentation turns raw measure integers into display strings for
 * the mixed sheet. UI updates go through Platform.runLater because run() is off the FX thread, and
 * the stage is closed whether run() finishes, is cancelled or throws an Exception.
 */
package ru.pelrelix.Export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.Record;
import ru.pelrelix.Archive.Setting;
import ru.pelrelix.Archive.Settings;
import ru.pelrelix.application.TabPaneBuilder;

/**
 * Used once per export: construct it with the archive, flags, UI controls and target file, then
 * call start(); run() does all the work on this thread.
 */
public class ExcelExporter extends Thread {
    /**
     * Volatile so that a cancel() made on the FX thread is seen here; run() checks it only before
     * creating the workbook and after the mixed-archive sheet, so once past the second check the
     * export runs to the end.
     */
    private volatile boolean cancel = false;
    private  ArrayList<String> arr;
    private Archive activeArchive;
    private TabPaneBuilder tpb;
    private int indexExcel = 3;
    private Stage stage;
    private ProgressBar progressBar;
    private Label labelInfo;
    /**
     * Keys are sheet titles and settings-set names; each get() is unboxed, so a missing key throws
     * a NullPointerException that the outer catch turns into closing the stage without writing a
     * file.
     */
    private HashMap<String, Boolean> exportFlags;
    private File file;
    public ExcelExporter(ArrayList<String> arr, Archive arc, HashMap<String, Boolean> exportFlags, TabPaneBuilder tpb, Stage stage, ProgressBar progressBar,
                         Label labelInfo, File file){
        this.file = file;
        this.arr = arr;
        this.activeArchive = arc;
        this.exportFlags = exportFlags;
        this.tpb = tpb;
        this.stage = stage;
        this.progressBar = progressBar;
        this.labelInfo = labelInfo;
    }
    /**
     * Only raises the flag; the worker stops at its next check, closes the stage and writes
     * nothing.
     */
    public void cancel(){
        cancel = true;
    }
    @Override
    public void run() {
        try {
            Platform.runLater(() -> {
                progressBar.setProgress(0.);
            });
            if (cancel) {
                Platform.runLater(() -> {
                    stage.close();
                });
                return;
            }
            // HSSF produces the binary .xls format, which matches the extension forced before
            // writing.
            Workbook book = new HSSFWorkbook();
            if (exportFlags.get("Смешанный архив")){
                Platform.runLater(() -> {
                    progressBar.setProgress(0.);
                    labelInfo.setText("Экспорт смешанного архива");
                });
                Sheet sheet = book.createSheet("Смешанный архив");
                Row headRow = sheet.createRow(0);
                Cell index = headRow.createCell(0);
                // The filter list is re-read from tpb here; measure names it contains are left out
                // of the sheet, and null keeps every measure.
                arr = tpb.getShowList();
                index.setCellValue("№");
                Cell date = headRow.createCell(1);
                Cell status = headRow.createCell(2);
                status.setCellValue("Статус");
                date.setCellValue("Дата и время");
                // Measure columns start at 3, after the number, date/time and status columns, and
                // iter advances only for measures that are kept.
                int iter = 3;
                for (int i = 0; i < activeArchive.getConfig().Measure_size; i++) {
                    String name = activeArchive.getConfig().getMeasure(i).name;
                    if (arr != null) {
                        boolean flag = true;
                        for (int j = 0; j < arr.size(); j++) {
                            if (arr.get(j).equals(name)) {
                                flag = false;
                                break;
                            }
                        }
                        if (!flag){
                            continue;
                        }
                    }
                    headRow.createCell(iter).setCellValue(name);
                    iter++;
                }
                iter = 0;
                int ind = 1;
                // One sheet row per record in tpb.list, placed at i+1 below the header; the same
                // name filter as the header keeps data cells under their headings.
                for (int i = 0; i < tpb.list.size(); i++){
                    Row row = sheet.createRow(i+1);
                    row.createCell(iter++).setCellValue(ind++);
                    row.createCell(iter++).setCellValue(tpb.list.get(i).getDataTime().getValue());
                    row.createCell(iter++).setCellValue(tpb.list.get(i).getMessage());
                    // In each row, cells 0–2 hold the running number, date/time and message, and
                    // the measure cells follow from column 3.
                    for (int j = 0; j < activeArchive.getConfig().Measure_size; j++) {
                        String name = activeArchive.getConfig().getMeasure(j).name;
                        if (arr != null) {
                            boolean flag = true;
                            for (int q = 0; q < arr.size(); q++) {
                                if (arr.get(q).equals(name)) {
                                    flag = false;
                                    break;
                                }
                            }
                            if (!flag){
                                continue;
                            }
                        }
                        // Enum measures are checked first, so they get a value even on
                        // setting-change and message records; if the enum lookup throws for any
                        // reason the cell is left empty.
                        if (activeArchive.getConfig().getMeasure(j).enum_id != 0) {
                            try {
                                row.createCell(iter).setCellValue(activeArchive.getConfig().getEnumValue(activeArchive.getConfig().getMeasure(j).enum_id, tpb.list.get(i).getParameter(j)).Value);
                            }catch (Exception ex){
                                row.createCell(iter).setCellValue("");
                            }
                            iter++;
                            continue;
                        }
                        // Non-enum measures on setting-change or message records show "----"
                        // instead of a formatted value.
                        if (tpb.list.get(i).isSetSetting || tpb.list.get(i).isMessage) {
                            row.createCell(iter++).setCellValue("----");
                            continue;
                        }
                        row.createCell(iter++).setCellValue(getRepresentation(tpb.list.get(i).getParameter(j), activeArchive.getConfig().getMeasure(j).formatID, j, activeArchive, tpb.list.get(i)));
                    }
                   // Reset so the next record again starts at column 0.
                   iter = 0;
                }
                // Columns sized are the 3 fixed ones plus the measures not filtered out; with 10
                // measures and 2 hidden names that is columns 0 to 10.
                int size = 0;
                if (arr != null){
                    size = arr.size();
                }
                for (int i = 0; i<3 + activeArchive.getConfig().Measure_size - size; i++){
                    sheet.autoSizeColumn(i);
                }
            }
            // Progress is set to half after the mixed stage, whether or not that sheet was built.
            Platform.runLater(() -> {
                progressBar.setProgress(0.5);
                labelInfo.setText("Экспорт уставок");
            });
            if (cancel) {
                Platform.runLater(() -> {
                    stage.close();
                });
                return;
            }
            // Only number, date/time and message per setting-change record; this sheet has no
            // measure columns.
            if (exportFlags.get("Изменение уставок")) {
                Sheet sheet = book.createSheet("Изменения уставок");
                Row headRow = sheet.createRow(0);
                Cell index = headRow.createCell(0);
                arr = tpb.getShowList();
                index.setCellValue("№");
                Cell date = headRow.createCell(1);
                Cell status = headRow.createCell(2);
                status.setCellValue("Статус");
                date.setCellValue("Дата и время");
                ObservableList<Record> list = activeArchive.getListSetSettings();
                int ind = 1;
                for (int i = 0; i < list.size(); i++) {
                    Row row = sheet.createRow(i + 1);
                    row.createCell(0).setCellValue(ind++);
                    row.createCell(1).setCellValue(list.get(i).getDataTime().getValue());
                    row.createCell(2).setCellValue(list.get(i).getMessage());
                }
                sheet.autoSizeColumn(0);
                sheet.autoSizeColumn(1);
                sheet.autoSizeColumn(2);
            }
            // Same three-column layout as the setting-change sheet, filled from the archive's
            // message list.
            if (exportFlags.get("Системные сообщения")) {
                Sheet sheet = book.createSheet("Системные сообщения");
                Row headRow = sheet.createRow(0);
                Cell index = headRow.createCell(0);
                arr = tpb.getShowList();
                index.setCellValue("№");
                Cell date = headRow.createCell(1);
                Cell status = headRow.createCell(2);
                status.setCellValue("Статус");
                date.setCellValue("Дата и время");
                ObservableList<Record> list = activeArchive.getListMessage();
                int ind = 1;
                for (int i = 0; i < list.size(); i++) {
                    Row row = sheet.createRow(i + 1);
                    row.createCell(0).setCellValue(ind++);
                    row.createCell(1).setCellValue(list.get(i).getDataTime().getValue());
                    row.createCell(2).setCellValue(list.get(i).getMessage());
                }
                sheet.autoSizeColumn(0);
                sheet.autoSizeColumn(1);
                sheet.autoSizeColumn(2);
            }
            // One sheet per settings set whose name maps to true in exportFlags; sets that are not
            // selected are skipped.
            HashMap<Integer, Settings> arrSettings = activeArchive.getSetting();
            Iterator<Map.Entry<Integer, Settings>> it = arrSettings.entrySet().iterator();
            while (it.hasNext()) { // отдельный лист для каждого выбранного набора уставок
                Map.Entry<Integer, Settings> pair = it.next();
                if (!exportFlags.get(pair.getValue().getName())){
                    continue;
                }
                // Each '/' in the set name becomes a space, because Excel does not allow '/' in
                // sheet names.
                char[] nameChar = pair.getValue().getName().toCharArray();
                StringBuffer nameSB = new StringBuffer();
                for (int i = 0; i < nameChar.length; i++){
                    if (nameChar[i] == '/'){
                        nameSB.append(" ");
                        continue;
                    }
                    nameSB.append(nameChar[i]);
                }
                Sheet sheet = book.createSheet(nameSB.toString());
                Row headRow = sheet.createRow(0);
                Cell index = headRow.createCell(0);
                arr = tpb.getShowList();
                index.setCellValue("№");
                Cell date = headRow.createCell(1);
                Cell status = headRow.createCell(2);
                status.setCellValue("Параметр");
                date.setCellValue("Значение");
                Map<Integer, String> settingsGroups = activeArchive.getConfig().settingsGroup;
                int cellIndex = 0;
                // Groups are ordered by their name, and the group with key -1 is placed last.
                for (Map.Entry<Integer, String> settingsGroup : settingsGroups.entrySet().stream()
                        .sorted((entry1, entry2) -> {
                            if (entry2.getKey() == -1) {
                                return -1;
                            } else if (entry1.getKey() == -1) {
                                return 1;
                            }
                            return entry1.getValue().compareTo(entry2.getValue());
                        })
                        .collect(Collectors.toList())) {
                    // Settings inside a group are ordered by ascending priority; a group with no
                    // settings adds no rows at all.
                    ObservableList<Setting> list = pair.getValue().getListSettings(settingsGroup.getKey()).sorted(Comparator.comparingInt(s -> s.priority));
                    if (list.isEmpty()) {
                        continue;
                    }
                    // Each group takes a title row merged over columns 0–2, then one row per
                    // setting numbered from 1; a first group of three settings uses rows 0 to 3,
                    // so the next group starts at row 4.
                    Row row = sheet.createRow(cellIndex);
                    row.createCell(0).setCellValue(settingsGroup.getValue());
                    sheet.addMergedRegion(new CellRangeAddress(cellIndex, cellIndex, 0, 2));
                    int j = 0;
                    for (int i = cellIndex; i < list.size() + cellIndex; i++, j++){
                        Row row2 = sheet.createRow(i+1);
                        row2.createCell(0).setCellValue(j+1);
                        row2.createCell(1).setCellValue(list.get(j).getNames().getValue());
                        row2.createCell(2).setCellValue(list.get(j).getValue().getValue());
                    }
                    // Moves past the title row and the j setting rows just written.
                    cellIndex+=j+1;
                }
                sheet.autoSizeColumn(0);
                sheet.autoSizeColumn(1);
                sheet.autoSizeColumn(2);
            }
            indexExcel = 3;
            try {
                // ".xls" is added only when missing, so "report" becomes "report.xls" and
                // "report.xlsx" becomes "report.xlsx.xls".
                String str = file.getPath();
                if (!str.endsWith(".xls")){
                    str += ".xls";
                }
                FileOutputStream FOS = new FileOutputStream(str);
                book.write(FOS);
                book.close();
                FOS.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showWriteError(e);
            } catch (IOException e) {
                System.out.println("Ошибка записи");
                e.printStackTrace();
                showWriteError(e);
            }
            Platform.runLater(() -> {
                stage.close();
            });
        }catch (Exception ex){
            ex.printStackTrace();
            Platform.runLater(() -> {
                stage.close();
            });
        }
    }
    /**
     * Wrapped in runLater because it is called from the worker thread; the alert is non-blocking
     * and shows the exception message.
     */
    private static void showWriteError(IOException e) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage(), new ButtonType("Ok"));
            alert.setTitle("Ошибка");
            alert.setHeaderText("Ошибка записи");
            alert.show();
        });
    }

    /**
     * Formats a raw measure value by its format ID; pos indexes the measure in the archive config
     * and item supplies other parameters of the same record for format 1.
     */
    public static String getRepresentation(int val, Integer Format, int pos, Archive arc, Record item) {
        String result = "";
        Integer value = val;

        // The raw value 0xfffe is shown as "----" for every format.
        if (value == 0xfffe) {
            return "----";
        }

        // Format is unboxed here, so a null format ID throws; unknown IDs fall through to the
        // plain decimal string at the end.
        switch(Format)
        {
            case 0:
                return value.toString();
            // One decimal place: 123 gives "12.3" and -45 gives "-4.5"; when the measure has an
            // additional position and that parameter equals its val, the value is first multiplied
            // by factor.
            case 1:
                int addPos = arc.getConfig().getMeasure(pos).additional.pos;
                if(addPos != -1)
                {
                    if (item.getParameter(addPos) == arc.getConfig().getMeasure(pos).additional.val)
                    {
                        value = value * arc.getConfig().getMeasure(pos).additional.factor;
                    }
                }
                if(value < 0)
                {
                    value = value * (-1);
                    return "-" + value / 10 + "." + value % 10;
                }
                return (value / 10) + "." + (value % 10);
            // Two decimal places with the fraction padded: 1205 gives "12.05" and 1203 gives
            // "12.03"; with an additional position set, a positive result gets a leading "-".
            case 2:
                int tail = value % 100;
                result = (value / 100 + ".");
                if(tail < 10)
                    result += "0";
                result += tail;
                if (arc.getConfig().getMeasure(pos).additional.pos != -1 )
                {
                    if (Double.parseDouble(result) > 0 )
                        result = ("-" + result);
                }
                return result;
            // Three decimal places; the digits of value % 1000 are counted to pad it, so 1005
            // gives tmp 5, one digit, two zeros and "1.005".
            case 3:
                result = (value / 1000 + ".");
                int tmp = value % 1000;
                int nDigits = 1; // number of digits required
                while (tmp >= 10) {
                    tmp /= 10;
                    nDigits++;
                }
                for(int i = 0; i < (3-nDigits); i++)
                {
                    result += "0";
                }
                result += value % 1000;
                if (arc.getConfig().getMeasure(pos).additional.pos != -1 )
                {
                    if (Double.parseDouble(result) > 0 )
                        result = ("-" + result);
                }
                return result;
            // Offset around 0x8000: 0x8005 gives "+5" and 0x7ffb gives "-5".
            case 4:
                if (value - 0x8000 >= 0)
                    return "+" + (value - 0x8000);
                else
                    return "-" + Integer.valueOf(0x8000 - value).toString();
            // Same offset with one decimal: 0x8019 gives "+2.5".
            case 5:
                if (value - 0x8000 >= 0)
                    return "+" + ((value - 0x8000) / 10) + "." + ((value - 0x8000) % 10);
                else
                    return "-" + ((0x8000 - value) / 10) + "." + ((0x8000 - value) % 10);
            // Minutes split into hours and minutes padded to two digits: 125 gives "2ч05".
            case 6:
                return ((value % 60 < 10) ? (value / 60) + "ч0" + (value % 60) : ((value / 60) + "ч" + (value % 60)));
            // Same split with a different separator: 125 gives "2м05".
            case 7:
                return ((value % 60 < 10)?(value / 60) + "м0" + (value % 60):((value / 60) + "м" + (value % 60)));
            // Value packed as month*100 + day and shown day first: 1203 gives "03/12".
            case 8:
                int month = value / 100;
                int date = value % 100;
                if (date < 10)
                    result = "0";
                result += date + "/";
                if (month < 10)
                    result +="0";
                result += month;
                return result;
            // Value packed as hours*100 + minutes: 930 gives "09:30".
            case 9:
                int hours = value / 100;
                int minutes = value % 100;
                if (hours < 10)
                    result = "0";
                result += hours + ":";
                if (minutes < 10)
                    result += "0";
                result += minutes;
                return result;
            // Hex padded to four digits with an "h" suffix: 31 gives "001fh".
            case 10: {
                String hex=Integer.toHexString(value);
                for(int i = 0; i < (4-hex.length()); i++)
                {
                    result += "0";
                }
                result += Integer.toHexString(value) + "h";
                return result;
            }
            // Values from 0x8000 up count down from 0xffff: 0xfffd gives "-2", while 5 gives "+5".
            case 21://-1+0x8000=0x7fff
                if (value - 0x8000 >= 0) {
                    return "-" + (0xffff - value);
                } else {
                    return "+" + value;
                }
            // Same mapping with one decimal: 0xfff0 gives 15 and "-1.5".
            case 22:
                if (value - 0x8000 >= 0) {
                    return "-" + ((0xffff - value) / 10) + "." + ((0xffff - value) % 10);
                } else {
                    return "+" + (value / 10) + "." + (value % 10);
                }
            // Same mapping with two decimals built digit by digit: a distance of 105 from 0xffff
            // gives "-1.05".
            case 23:
                if (value - 0x8000 >= 0) {
                    return "-" + ((0xffff - value) / 100) + "." + ((0xffff - value) % 100 / 10) + ((0xffff - value) % 100 % 10);
                } else {
                    return "+" + (value / 100) + "." + (value % 100 / 10) + (value % 100 % 10);
                }
            // Plain unpadded hex, so 31 gives "1f".
            case 24:
                return Integer.toHexString(value);
            case 25:
                return Integer.toHexString(value);
            case 26:
                return Integer.toHexString(value);
            // Like format 6 but with base 256: 517 gives 2 and 5, so "2ч05".
            case 67:
                return ((value % 256 < 10)?(value / 256) + "ч0" + (value % 256):((value / 256) + "ч" + (value % 256)));
        }

        return value.toString();
    }

}
