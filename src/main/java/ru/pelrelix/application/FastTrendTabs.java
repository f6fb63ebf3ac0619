/*
 * Builds a JavaFX panel for an archive's fast-trend data: a TabPane with one tab per entry of
 * arc.arrFast, each holding a record table and a VBox for a FastTrendGraph, plus a right-hand
 * toolbar of channel checkboxes, colour pickers and X/Y/point flags. getContent must be called
 * first, because saveInit fills saveUI, which the toolbar, every graph and updateAllTabs read.
 * creatTabs appends to arrGraph and scrollPanes together, so graph i and VBox i share an index.
 * Every toolbar change writes saveUI back to a per-ISA file and refreshes the graphs.
 */
package ru.pelrelix.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.swing.filechooser.FileSystemView;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.FastTrendArr;
import ru.pelrelix.Archive.FastTrendRecord;
import ru.pelrelix.ConfigFile.FastBlockConfig;
import ru.pelrelix.Parameters.SettingGraph;

public class FastTrendTabs {


    /**
     * Supplies the channel map, record period, channel count and formats through getConfig, one
     * tab per arrFast entry, and the ISA number that names the settings file.
     */
    public Archive arc;

    /**
     * This label pair is handed to every FastTrendGraph and also shown in the toolbar, so all tabs
     * share the same two labels.
     */
    private final Label trendAllYLable;
    /**
     * Shared by reference with every graph. It stays null until saveInit runs inside getContent.
     */
    private SettingGraph saveUI;

    public FastTrendTabs(Archive arc) {

        this.arc = arc;

        trendAllYLable = new Label("");
        trendAllXLable = new Label("");

        arrGraph = new ArrayList<>();

    }

    public void update() {

    }

    /**
     * Обновляет размер для всех графиков
     *
     * @param size
     */
    public void updateSizeGraph(int size) {
        // Any exception ends the loop and is discarded, so graphs after the failing one keep their
        // old size.
        try {
            for (FastTrendGraph fastTrendGraph : arrGraph) {
                fastTrendGraph.updateSize(size);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Обновляет все графики которые только имеются :)
     */
    public void updateAllTabs() {
        for (int i = 0; i < arrGraph.size(); i++) {
            // Graph i is handed VBox i, which depends on creatTabs adding to both lists in the
            // same iteration, together with the current count of visible trends.
            arrGraph.get(i).update(scrollPanes.get(i), saveUI.getSizeVisibleTrend());
        }
    }

    public void updateColorAll() {
        for (FastTrendGraph fastTrendGraph : arrGraph) {
            fastTrendGraph.updateColor();
        }
    }

    public void stop() {

    }

    public ArrayList<Tab> tabs = new ArrayList<Tab>();
    /**
     * Filled only by creatTabs, in step with scrollPanes and tabs.
     */
    public ArrayList<FastTrendGraph> arrGraph;

    public ArrayList<VBox> scrollPanes = new ArrayList<VBox>();

    /**
     * Формируем контэнт вкладки
     *
     * @return BorderPane
     */
    public BorderPane getContent() {
        // Must run before anything below, since checkbox states, colours and the graphs built in
        // creatTabs all read saveUI.
        saveInit();

        final VBox contentItem = new VBox();
        HashMap<Integer, FastBlockConfig> arrFast = arc.getConfig().arrFast;
        //Добавляем список возможных значение для выборки
        for (Map.Entry<Integer, FastBlockConfig> pair : arrFast.entrySet()) {
            HBox itemPane = new HBox();
            itemPane.setSpacing(10);

            // The channel name is the key into saveUI for both the visibility flag and the colour.
            final CheckBox item = new CheckBox(pair.getValue().name);
            item.setSelected(saveUI.getFlagTrend(pair.getValue().name));
            item.setMaxWidth(100);
            item.setMinWidth(100);
            final ColorPicker colorPicker = new ColorPicker();
            colorPicker.setMaxWidth(30);
            colorPicker.setMinWidth(40);
            colorPicker.setValue(Color.web(saveUI.getColor(pair.getValue().name)));

            colorPicker.setOnAction((event) -> {

                // Each component is scaled to 0..255, truncated and written as two uppercase hex
                // digits; red 1.0, green 0.5 and blue 0 give 255, 127 and 0, stored as FF7F00, a
                // form Color.web reads back.
                saveUI.color.put(pair.getValue().name, String.format("%02X", (int) (255 * colorPicker.getValue().getRed()))
                        + String.format("%02X", (int) (255 * colorPicker.getValue().getGreen()))
                        + String.format("%02X", (int) (255 * colorPicker.getValue().getBlue())));
                updateColorAll();

                saveui();
            });

            item.setOnAction(event -> {

                // When getSizeVisibleTrend already exceeds 3, the tick is undone and nothing is
                // stored; unticking always stores false. Either way settings are saved and every
                // graph refreshed.
                if (item.isSelected()) {
                    //не даем выбрать лишнего
                    if (saveUI.getSizeVisibleTrend() > 3) {
                        item.setSelected(false);
                    } else saveUI.putTrend(item.getText(), true);
                } else saveUI.putTrend(item.getText(), false);

                saveui();
                updateAllTabs();
            });

            itemPane.getChildren().add(item);
            itemPane.getChildren().add(colorPicker);
            contentItem.getChildren().add(itemPane);


        }
        BorderPane root = new BorderPane();
        VBox toolBar = new VBox();


        final CheckBox XCheck = new CheckBox("X");
        XCheck.setMaxWidth(100);
        XCheck.setSelected(saveUI.zoomX);
        XCheck.setMinWidth(100);
        //пришло время для создания хэндлера для вк/выкл фичей
        XCheck.setOnAction((event) -> {
            // The zoom flags are only stored and saved here; no graph is refreshed until the next
            // updateAllTabs.
            saveUI.zoomX = XCheck.isSelected();
            saveui();
        });

        final CheckBox YCheck = new CheckBox("Y");
        YCheck.setMaxWidth(100);
        YCheck.setSelected(saveUI.zoomY);
        YCheck.setMinWidth(100);
        //пришло время для создания хэндлера для вк/выкл фичей
        YCheck.setOnAction((event) -> {
            saveUI.zoomY = YCheck.isSelected();
            saveui();
        });

        final CheckBox ShepeCheck = new CheckBox("Точки");
        ShepeCheck.setMaxWidth(100);
        ShepeCheck.setSelected(saveUI.Shape);
        ShepeCheck.setMinWidth(100);
        //пришло время для создания хэндлера для вк/выкл фичей
        ShepeCheck.setOnAction((event) -> {
            saveUI.Shape = ShepeCheck.isSelected();
            // The point option is applied by re-running each graph's colour update.
            for (FastTrendGraph fastTrendGraph : arrGraph) {
                fastTrendGraph.updateColor();
            }
            saveui();
        });

        Button restart = new Button("Сбросить масштаб");

        restart.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Calls updateAllTabs again without touching or saving the settings.
                updateAllTabs();
            }
        });


        toolBar.getChildren().addAll(new Label("Текущие значения"), trendAllXLable, trendAllYLable, XCheck, YCheck, ShepeCheck, restart, contentItem);

        // creatTabs runs after the toolbar is built and ends with updateAllTabs, which needs
        // saveUI already loaded.
        root.setCenter(creatTabs());

        root.setRight(toolBar);

        return root;
    }

    private final Label trendAllXLable;

    /**
     * Формируем содержимое вкладки
     *
     * @return TabPane
     */
    public TabPane creatTabs() {
        TabPane tb = new TabPane();
        // One tab per fast-trend array; q is also the index passed to that tab's graph.
        for (int q = 0; q < arc.arrFast.size(); q++) {
            FastTrendArr fastTrendarr = arc.arrFast.get(q);

            Tab tab = new Tab(fastTrendarr.getTimeString());
            tab.setOnSelectionChanged((javafx.event.Event t) -> {
            });
            final TableView<FastTrendRecord> table = new TableView<>();

            final ArrayList<TableColumn<FastTrendRecord, FastTrendRecord>> TC = new ArrayList<>();
            TableColumn<FastTrendRecord, String> timeColumn = new TableColumn<>("Время");

            TableColumn<FastTrendRecord, Number> indexColumn = new TableColumn<>("#");
            indexColumn.setSortable(false);
            indexColumn.setMinWidth(50);
            // The row number is the record's list position plus one. indexOf matches by equals, so
            // equal records show the first match's number.
            indexColumn.setCellValueFactory((column) -> new ReadOnlyObjectWrapper<>(table.getItems().indexOf(column.getValue()) + 1));
            // Elapsed time is position times fastRecordTime, split into seconds and zero-padded
            // milliseconds; with a period of 20 and position 51, 1020 becomes 1:020.
            timeColumn.setCellValueFactory(column -> new ReadOnlyObjectWrapper<>((table.getItems().indexOf(column.getValue()) * arc.getConfig().fastRecordTime) / 1000 + ":" + String.format("%03d", (table.getItems().indexOf(column.getValue()) * arc.getConfig().fastRecordTime) % (1000))));

            for (int i = 0; i < arc.getConfig().fastRecordCount; i++) {

                TableColumn<FastTrendRecord, FastTrendRecord> channelColumn;
                try {
                    // Channels are looked up by integer key 0..fastRecordCount-1; a missing key
                    // makes get return null, the name access throws, and the header shows ---.
                    channelColumn = new TableColumn<>(arc.getConfig().arrFast.get(i).name);
                } catch (Exception ex) {
                    channelColumn = new TableColumn<>("---");
                }

                final int channel = i;
                channelColumn.setSortable(false);
                channelColumn.setCellValueFactory((TableColumn.CellDataFeatures<FastTrendRecord, FastTrendRecord> column) -> {
                    final FastTrendRecord value = column.getValue();
                    // The whole record is the cell value, and the cell factory picks field channel
                    // out of it.
                    return Bindings.createObjectBinding(() -> value);
                });

                channelColumn.setCellFactory((column) -> {
                    TableCell<FastTrendRecord, FastTrendRecord> tableCell = new TableCell<FastTrendRecord, FastTrendRecord>() {

                        @Override
                        protected void updateItem(FastTrendRecord item, boolean empty) {
                            try {
                                // Empty rows have a null item and a null format throws when
                                // unboxed; any such exception leaves the cell blank.
                                setText(getRepresentation(item.arrs.get(channel), arc.getConfig().arrFast.get(channel).format));
                            } catch (Exception ex) {
                                setText("");
                            }
                        }
                    };

                    return tableCell;
                });

                TC.add(channelColumn);
            }

            table.getColumns().addAll(indexColumn, timeColumn);

            for (TableColumn<FastTrendRecord, FastTrendRecord> i : TC) {
                table.getColumns().add(i);
            }
            // setItems takes an ObservableList, so later changes to that list appear in the table.
            table.setItems(arc.arrFast.get(q).getList());
            final VBox startGraphScrollPane = new VBox();

            scrollPanes.add(startGraphScrollPane);

            VBox itemsPane = new VBox();
            itemsPane.setMaxWidth(180);
            itemsPane.setMinWidth(180);
            itemsPane.getChildren().add(new Label("Текущие значения"));
            // Every graph receives the same archive, settings object and label pair, distinguished
            // only by its tab index q.
            FastTrendGraph FTG = new FastTrendGraph(arc, saveUI, trendAllXLable, trendAllYLable, q);

            arrGraph.add(FTG);

            table.setMaxWidth(550);
            BorderPane bord = new BorderPane();

            tab.setContent(bord);
            bord.setCenter(startGraphScrollPane);
            bord.setLeft(table);

            tb.getTabs().add(tab);
            tabs.add(tab);
        }
        // Called once all tabs exist, so each graph has its VBox.
        updateAllTabs();
        return tb;
    }

    /**
     * Метод преобразовывает целочисленное значение из массива опроса в строковое представление согласно формату, приведенному в архиве
     *
     * @param val
     * @param Format
     * @return значение в виде строки
     */
    public static String getRepresentation(int val, Integer Format) {
        String result = "";
        Integer value = val;
        // This marker is checked before the format, so 65534 prints as ---- whatever the format.
        if (value == 65534) return "----";
        // The switch unboxes Format, so a null format throws NullPointerException.
        switch (Format) {
            case 0:
                return value.toString();

            // One implied decimal: 123 gives 12.3, and -45 is negated to 45 and gives -4.5.
            case 1:
                if (value < 0) {
                    value *= -1;
                    return "-" + value / 10 + '.' + value % 10;
                } else
                    return value / 10 + "." + value % 10;

            // Two implied decimals with the tail zero-padded: 1205 gives tail 5 and 12.05.
            case 2: {
                int tail = value % 100;
                result = value / 100 + ".";

                if (tail < 10) result += "0";

                result += tail;
                return result;
            }

            // Three implied decimals; the digits of value % 1000 are counted to pad to three
            // places, so 2045 gives 2.045 and 7 gives 0.007.
            case 3: {
                result = value / 1000 + ".";
                int tmp = value % 1000;
                int nDigits = 1; // количество цифр
                while (tmp >= 10) {
                    tmp /= 10;
                    nDigits++;
                }
                for (int i = 0; i < (3 - nDigits); i++) {
                    result += "0";
                }

                result += value % 1000;
                return result;
            }
            // Offset by 32768 with an explicit sign: 32770 gives +2, 32760 gives -8.
            case 4:
                if ((value - 32768) >= 0) return "+" + (value - 32768);
                else return "-" + Integer.valueOf(32768 - value).toString();


            // Same offset with one decimal: 32783 gives +1.5, 32753 gives -1.5.
            case 5:
                if ((value - 32768) >= 0) return "+" + (value - 32768) / 10 + "." + (value - 32768) % 10;
                else return "-" + (32768 - value) / 10 + "." + (32768 - value) % 10;


            // Value is split by 60 with minutes padded: 125 gives 2ч05. Format 7 does the same
            // with м.
            case 6:
                return ((value % 60 < 10) ? value / 60 + "ч0" + value % 60 : (value / 60 + "ч" + value % 60));

            case 7:
                return ((value % 60 < 10) ? value / 60 + "м0" + value % 60 : (value / 60 + "м" + value % 60));

            // The split is by 256 instead of 60: 517 gives 2ч05.
            case 67:
                return ((value % 256 < 10) ? value / 256 + "ч0" + value % 256 : (value / 256 + "ч" + value % 256));

            // Value holds month times 100 plus day and prints day first: 1203 gives 03/12.
            case 8: {
                int month = value / 100;
                int date = value % 100;
                if (date < 10) result = "0";
                result += date + "/";
                if (month < 10) result += "0";
                result += month;
                return result;
            }
            // Value holds hours times 100 plus minutes: 930 gives 09:30.
            case 9: {
                int hours = value / 100;
                int minutes = value % 100;
                if (hours < 10) result = "0";
                result += hours + ":";
                if (minutes < 10) result += "0";
                result += minutes;

                return result;
            }
            // Hex padded to four digits with an h suffix: 255 gives 00ffh.
            case 10: {
                String tmp = Integer.toHexString(value);

                for (int i = 0; i < 4 - (tmp.length()); i++) result += "0";
                result += Integer.toHexString(value) + "h";
                return result;
            }

            // Values from 32768 up are read as negative two's-complement 16-bit numbers; 65530
            // gives -5, 100 gives +100, and 65535 gives -0.
            case 21:
                if ((value - 32768) >= 0) return "-" + (65535 - value);
                else return "+" + value;


            // Same reading with one decimal: 65525 gives -1.0, 123 gives +12.3.
            case 22:
                if ((value - 32768) >= 0) return "-" + (65535 - value) / 10 + "." + (65535 - value) % 10;
                else return "+" + value / 10 + "." + value % 10;


            // Same reading with two decimals, written digit by digit: 65435 gives -1.00, 1234
            // gives +12.34.
            case 23:
                if ((value - 32768) >= 0)
                    return "-" + (65535 - value) / 100 + "." + ((65535 - value) % 100) / 10 + (65535 - value) % 100 % 10;
                else return "+" + value / 100 + "." + (value % 100) / 10 + (value % 100) % 10;

            // Unpadded lowercase hex, as is format 25: 255 gives ff.
            case 24:
                return Integer.toHexString(value);
            case 25:
                return Integer.toHexString(value);


            case 26:
                if (value < 0) {
                    value *= -1;
                    return "-" + value / 10 + '.' + value % 10;
                } else
                    return value / 10 + "." + value % 10;
            // Unknown codes, like format 0, print the plain integer.
            default:
                return value.toString();

        }
    }

    /**
     * Достаем данные
     */

    private void saveInit() {

        try {
            // The file lives under the platform default directory in InfoPortal_v3/paramGraphTrend
            // and is named by the archive's ISA number.
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/paramGraphTrend/" + arc.ISA + ".paramFast"))) {
                saveUI = (SettingGraph) objectInputStream.readObject();
            }
        } catch (Exception ex) {
            // A missing file, failed deserialisation or failed cast all land here and yield fresh
            // settings.
            saveUI = new SettingGraph(arc.ISA);

            // Every configured channel gets a colour, as getContent builds a picker for each.
            for (FastBlockConfig fast : arc.getConfig().arrFast.values()) {
                Random random = new Random();
                // Each component comes from nextInt(255), so 0..254; 10, 200 and 254 give 0AC8FE.
                String rgbColor = String.format("%02X", random.nextInt(255)) + String.format("%02X", random.nextInt(255)) + String.format("%02X", random.nextInt(255));
                saveUI.addColor(fast.name, rgbColor);
            }
        }
    }

    /**
     * Сохраняем
     */

    private void saveui() {
        try {
            // Creates the folder on first save so the file can be opened; all write errors are
            // swallowed, and the settings are then simply not persisted.
            new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/paramGraphTrend/").mkdirs();

            // Overwrites the same path saveInit reads, so the next getContent restores these
            // settings.
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(Files.newOutputStream(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/paramGraphTrend/" + arc.ISA + ".paramFast")));
            objectOutputStream.writeObject(saveUI);
            objectOutputStream.close();
        } catch (Exception ex) {
        }
    }
}
