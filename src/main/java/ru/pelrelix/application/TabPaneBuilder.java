/*
 * Builds the JavaFX tab pane that presents one archive: a journal tab holding three tables (mixed
 * records, setting changes, system messages), a settings tab with one collapsible table per
 * settings group, and optional trend, fast-trend and pie-diagram tabs chosen by the
 * GlobalParameters flags. getTabPane must run first, because it creates TableAll, trendGraph and
 * FTT, which show and updateSizeGraph then use. Measure cells in the mixed table turn raw integer
 * parameters into text through the static getRepresentation, driven by format codes and overrides
 * from the archive config. Every table reads observable lists owned by the archive.
 */
package ru.pelrelix.application;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.Record;
import ru.pelrelix.Archive.Setting;
import ru.pelrelix.Archive.Settings;
import ru.pelrelix.Parameters.GlobalParameters;
import ru.pelrelix.Parameters.SaveLoaderParam;

public class TabPaneBuilder {

    /**
     * Supplies everything shown: the config (measures, enums, formats, groups), the record lists,
     * the settings and the diagram counts.
     */
    private final Archive arc;
    /**
     * Used twice by the status cells: as the message length from which splitting is tried, and as
     * where the search for a split space starts for records that are not setting changes.
     */
    private final int MAX_LEN = 55;
    /**
     * The archive's mixed-record list, set in getTabJournal and shared with TableAll, so records
     * the archive adds to it appear in the table.
     */
    public ObservableList<Record> list;
    private TrendGraph trendGraph;
    /**
     * Created only when the fastTrend flag is set; stays null otherwise.
     */
    private FastTrendTabs FTT;
    private final GlobalParameters GP;
    /**
     * Created in getTabJournal; show reads its columns, so show fails if called before getTabPane.
     */
    private TableView<Record> TableAll;
    /**
     * The column header texts most recently passed to show, which are the columns to hide; null
     * until show is first called.
     */
    private ArrayList<String> showList;

    public TabPaneBuilder(Archive arc, GlobalParameters GP) {
        this.arc = arc;
        this.GP = GP;
    }

    /**
     * Each graph is updated in its own try block, so a failure in the first, such as trendGraph
     * still being null when the trend flag is off, never skips the second. The first failure is
     * ignored silently, while a failure in FTT prints a stack trace.
     */
    public void updateSizeGraph(int size) {
        try {
            trendGraph.updateSizeGraph(size);
        } catch (Exception ignored) {
        }
        try {
            FTT.updateSizeGraph(size);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The journal tab must be built before show is called, since show works on TableAll. The
     * optional tabs are added after it in a fixed order: trend, fast trend, diagrams.
     */
    public TabPane getTabPane() {
        TabPane tabPane = new TabPane();
        tabPane.getTabs().addAll(getTabJournal(), getTabSettings());
        try {
            // Applies the saved list of hidden columns to the journal table built above. A
            // failure to load or apply it leaves the default columns and does not stop building
            // the tabs.
            show(SaveLoaderParam.loadShowParam(arc.ISA));
        } catch (Exception ignored) {
        }
        if (GP.trend) {
            trendGraph = new TrendGraph(arc);
            tabPane.getTabs().add(trendGraph.getTabTrendGraph());
        }
        if (GP.fastTrend) {
            FTT = new FastTrendTabs(arc);
            // FTT is created whenever the flag is on, so updateSizeGraph can reach it, but its tab
            // is added only when the config lists at least one fast entry.
            if (arc.getConfig().arrFast.size() != 0)
                tabPane.getTabs().add(getFastTab());
        }
        if (GP.diagram) {
            tabPane.getTabs().add(getTabJDiagram());
        }
        return tabPane;
    }

    public ArrayList<String> getShowList() {
        return this.showList;
    }

    /**
     * A column is hidden when its header text equals any entry, and shown otherwise. An empty list
     * shows every column, and a null list throws at size(). The flag remembers a match, so a later
     * non-matching entry cannot make the column visible again. Example: with ["Статус"], the
     * "Статус" column is hidden while "#" is still set visible at the last entry.
     */
    public void show(ArrayList<String> showList) {
        this.showList = showList;

        for (int i = 0; i < TableAll.getColumns().size(); i++) {
            boolean flag = true;
            if (showList.size() == 0) {
                TableAll.getColumns().get(i).setVisible(true);
            } else {
                for (int j = 0; j < showList.size(); j++) {
                    if (TableAll.getColumns().get(i).getText().equals(showList.get(j))) {
                        TableAll.getColumns().get(i).setVisible(false);
                        flag = false;
                    } else {
                        if (j == showList.size() - 1 && flag) {
                            TableAll.getColumns().get(i).setVisible(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The mixed table's columns are ordered "#", date, status, one column per configured measure,
     * then a blank header column. show matches columns by these header texts.
     */
    private Tab getTabJournal() {
        Tab tableArch = new Tab();
        tableArch.setText("Журнал событий");

        TabPane tableJournal = new TabPane();

        final Tab tabAll = new Tab();
        tabAll.setText("Смешанный архив");
        TableAll = new TableView<>();
        ArrayList<TableColumn<Record, Record>> TC = new ArrayList<>();
        for (int i = 0; i < arc.getConfig().Measure_size; i++) {
            TableColumn<Record, Record> measureColumn;
            try {
                // A measure whose config lookup throws still gets a column, titled "---", so
                // column positions keep matching parameter indexes.
                measureColumn = new TableColumn<>(arc.getConfig().getMeasure(i).name);
            } catch (Exception ex) {
                measureColumn = new TableColumn<>("---");
            }
            // The index is copied into a final variable so the cell factory below can read
            // parameter j of each record.
            final int j = i;
            measureColumn.setSortable(false);

            // The cell value is the whole Record, not one parameter, so the cell can check the
            // record's flags and, for some formats, read a second parameter.
            measureColumn.setCellValueFactory(cell -> {
                Record value = cell.getValue();
                return Bindings.createObjectBinding(() -> value);

            });
            measureColumn.setCellFactory(column -> new TableCell<Record, Record>() {
                @Override
                protected void updateItem(Record item, boolean empty) {
                    try {
                        // Measures with a non-zero enum_id show the enum entry's text and colour
                        // for the raw value. Setting-change and message records show "----" in
                        // other measure columns, and everything else is formatted by
                        // getRepresentation.
                        if (arc.getConfig().getMeasure(j).enum_id != 0) {
                            setText(arc.getConfig().getEnumValue(arc.getConfig().getMeasure(j).enum_id, item.getParameter(j)).Value);
                            setTextFill(Color.web(arc.getConfig().getEnumValue(arc.getConfig().getMeasure(j).enum_id, item.getParameter(j)).Color));
                        } else if (!item.isSetSetting && !item.isMessage) {
                            String text = getRepresentation(item.getParameter(j), arc.getConfig().getMeasure(j).formatID, j, arc, item);
                            setText(text);
                        } else {
                            setText("----");
                        }
                    } catch (Exception ex) {
                        // Empty rows pass a null item, which throws inside the try, so they end up
                        // with blank text, as does any lookup or format failure.
                        setText("");
                    }
                }
            });

            // The null check runs before enum_id is read, so a missing measure keeps the default
            // width instead of throwing.
            if (arc.getConfig().getMeasure(j) != null && arc.getConfig().getMeasure(j).enum_id != 0)
                measureColumn.setMinWidth(100);
            TC.add(measureColumn);
        }

        TableColumn<Record, String> dateAndTimeColumn = new TableColumn<>("Дата и время");
        dateAndTimeColumn.setMinWidth(150);
        TableColumn<Record, Record> Stats = new TableColumn<>("Статус");
        TableColumn<Record, Record> emptyColumn = new TableColumn<>("");

        Stats.setMinWidth(390);
        TableColumn<Record, Number> indexColumn = new TableColumn<>("#");
        indexColumn.setSortable(false);
        indexColumn.setMinWidth(50);
        indexColumn.setCellValueFactory(
                cell -> new ReadOnlyObjectWrapper<>(TableAll.getItems().indexOf(cell.getValue()) + 1)); //нумерация с 1!
        dateAndTimeColumn.setCellValueFactory(
                cell -> cell.getValue().getDataTime());

        Stats.setSortable(false);
        Stats.setCellValueFactory(cell -> {
            Record value = cell.getValue();
            return Bindings.createObjectBinding(() -> value);
        });
        Stats.setCellFactory(column -> new TableCell<Record, Record>() {
            @Override
            protected void updateItem(Record item, boolean empty) {
                try {
                    String text = item.getMessage();
                    // Messages of MAX_LEN (55) characters or more are split in two at the first
                    // space at or after index 25 for setting changes, or 55 otherwise. The space
                    // begins the second line. With no space there the message stays on one line.
                    if (text.length() >= MAX_LEN && text.indexOf(" ", item.isSetSetting ? 25 : MAX_LEN) != -1) {
                        if (item.isSetSetting) {
                            text = text.substring(0, text.indexOf(" ", 25)) + '\n' + text.substring(text.indexOf(" ", 25));
                        } else {
                            text = text.substring(0, text.indexOf(" ", MAX_LEN)) + '\n' + text.substring(text.indexOf(" ", MAX_LEN));
                        }
                    }
                    setText(text);
                    // The colour string is parsed after the text is set. If it cannot be parsed,
                    // the catch replaces the text that was already set with an empty one.
                    setTextFill(Color.web(item.getColor()));

                } catch (Exception ex) {
                    setText("");
                }
            }
        });
        TableAll.getColumns().addAll(indexColumn, dateAndTimeColumn, Stats);
        for (TableColumn<Record, Record> i : TC) {
            TableAll.getColumns().add(i);
        }
        TableAll.getColumns().add(emptyColumn);
        // The list is kept in the public field so code outside this class can reach the same
        // observable list the table shows.
        list = arc.getListAll();
        TableAll.setItems(list);
        tabAll.setContent(TableAll);
        tableJournal.getTabs().addAll(tabAll, getTabChangeSetting(), getTabMessage());

        tableArch.setContent(tableJournal);

        return tableArch;
    }

    /**
     * Builds the setting-change table with the same "#", date and status columns as the journal
     * but no measure columns, and a wider status column (490). TC stays empty here, so the loop
     * below adds nothing.
     */
    private Tab getTabChangeSetting() {
        Tab tabSettings = new Tab();
        tabSettings.setText("Изменения уставок");
        final TableView<Record> tableSettings = new TableView<>();
        ArrayList<TableColumn<Record, Record>> TC = new ArrayList<>();

        TableColumn<Record, String> dateAndTimeColumn = new TableColumn<>("Дата и время");
        dateAndTimeColumn.setMinWidth(150);
        TableColumn<Record, Record> Stats = new TableColumn<>("Статус");

        Stats.setMinWidth(490);
        TableColumn<Record, Number> indexColumn = new TableColumn<>("#");
        indexColumn.setSortable(false);
        indexColumn.setMinWidth(50);
        indexColumn.setCellValueFactory(
                cell -> new ReadOnlyObjectWrapper<>(tableSettings.getItems().indexOf(cell.getValue()) + 1)); //нумерация с 1!
        dateAndTimeColumn.setCellValueFactory(
                cell -> cell.getValue().getDataTime());

        Stats.setCellValueFactory(cell -> {
            Record value = cell.getValue();
            return Bindings.createObjectBinding(() -> value);
        });

        Stats.setCellFactory(column -> new TableCell<Record, Record>() {
            @Override
            protected void updateItem(Record item, boolean empty) {
                try {
                    String text = item.getMessage();
                    if (text.length() >= MAX_LEN && text.indexOf(" ", item.isSetSetting ? 25 : MAX_LEN) != -1) {
                        if (item.isSetSetting) {
                            text = text.substring(0, text.indexOf(" ", 25)) + '\n' + text.substring(text.indexOf(" ", 25));
                        } else {
                            text = text.substring(0, text.indexOf(" ", MAX_LEN)) + '\n' + text.substring(text.indexOf(" ", MAX_LEN));
                        }
                    }
                    setText(text);
                    setTextFill(Color.web(item.getColor()));
                } catch (Exception ex) {
                    setText("");
                }
            }
        });

        tableSettings.getColumns().addAll(indexColumn, dateAndTimeColumn, Stats);
        for (TableColumn<Record, Record> i : TC) {
            tableSettings.getColumns().add(i);
        }
        // Rows come straight from the archive's setting-change list, so the table follows changes
        // to it.
        ObservableList<Record> lists = arc.getListSetSettings();
        tableSettings.setItems(lists);
        tabSettings.setContent(tableSettings);

        return tabSettings;
    }

    /**
     * Same table layout as getTabChangeSetting, filled from the archive's system-message list.
     */
    private Tab getTabMessage() {
        Tab tabSettings = new Tab();
        tabSettings.setText("Системные сообщения");
        final TableView<Record> tableSettings = new TableView<>();
        ArrayList<TableColumn<Record, Record>> TC = new ArrayList<>();

        TableColumn<Record, String> dateAndTimeColumn = new TableColumn<>("Дата и время");
        dateAndTimeColumn.setMinWidth(150);
        TableColumn<Record, Record> Stats = new TableColumn<>("Статус");

        Stats.setMinWidth(490);
        TableColumn<Record, Number> indexColumn = new TableColumn<>("#");
        indexColumn.setSortable(false);
        indexColumn.setMinWidth(50);
        indexColumn.setCellValueFactory(
                cell -> new ReadOnlyObjectWrapper<>(tableSettings.getItems().indexOf(cell.getValue()) + 1)); //нумерация с 1!
        dateAndTimeColumn.setCellValueFactory(
                cell -> cell.getValue().getDataTime());

        Stats.setCellValueFactory(cell -> {
            Record value = cell.getValue();
            return Bindings.createObjectBinding(() -> value);
        });

        Stats.setCellFactory(column -> new TableCell<Record, Record>() {
            @Override
            protected void updateItem(Record item, boolean empty) {
                try {
                    String text = item.getMessage();
                    if (text.length() >= MAX_LEN && text.indexOf(" ", item.isSetSetting ? 25 : MAX_LEN) != -1) {
                        if (item.isSetSetting) {
                            text = text.substring(0, text.indexOf(" ", 25)) + '\n' + text.substring(text.indexOf(" ", 25));
                        } else {
                            text = text.substring(0, text.indexOf(" ", MAX_LEN)) + '\n' + text.substring(text.indexOf(" ", MAX_LEN));
                        }
                    }
                    setText(text);
                    setTextFill(Color.web(item.getColor()));

                } catch (Exception ex) {
                    setText("");
                }
            }
        });

        tableSettings.getColumns().addAll(indexColumn, dateAndTimeColumn, Stats);
        for (TableColumn<Record, Record> i : TC) {
            tableSettings.getColumns().add(i);
        }
        ObservableList<Record> lists = arc.getListMessage();
        tableSettings.setItems(lists);
        tabSettings.setContent(tableSettings);

        return tabSettings;
    }

    /**
     * Builds one inner tab per entry of arc.getSetting(), named by that entry. Each tab stacks
     * collapsible tables vertically inside a scroll pane, one table per settings group that has
     * settings in that entry.
     */
    private Tab getTabSettings() {
        final Tab tabSettings = new Tab();
        tabSettings.setText("Уставки");

        final TabPane settingsTabPane = new TabPane();
        HashMap<Integer, Settings> arrSettings = arc.getSetting();

        for (Map.Entry<Integer, Settings> pair : arrSettings.entrySet()) {
            Map<Integer, String> settingsGroups = arc.getConfig().settingsGroup;
            ScrollPane scrollPane = new ScrollPane();
            VBox groupsBox = new VBox();
            TitledPane lastTitledPane = null;

            // The group with key -1 is ordered last and the other groups by title. Example:
            // {1:"Защиты", 2:"Автоматика", -1:"Прочее"} gives Автоматика, Защиты, Прочее. Keys are
            // unique in the map, so the comparator is never asked to compare two -1 keys.
            for (Map.Entry<Integer, String> settingsGroup : settingsGroups.entrySet().stream()
                    .sorted((entry1, entry2) -> {
                        if (entry2.getKey() == -1) {
                            return -1;
                        }
                        if (entry1.getKey() == -1) {
                            return 1;
                        }
                        return entry1.getValue().compareTo(entry2.getValue());
                    })
                    .collect(Collectors.toList())) {
                ObservableList<Setting> list = pair.getValue().getListSettings(settingsGroup.getKey());
                // Groups with no settings in this entry are skipped, so no empty pane is created
                // for them.
                if (list.isEmpty()) {
                    continue;
                }
                TableColumn<Setting, String> paramColumn = new TableColumn<>("Параметр");
                paramColumn.setStyle("-fx-font-weight: normal");
                paramColumn.setPrefWidth(400);
                paramColumn.setCellValueFactory(cell -> cell.getValue().getNames());
                TableColumn<Setting, String> znColumn = new TableColumn<>("Значение");
                znColumn.setStyle("-fx-font-weight: normal");
                znColumn.setCellValueFactory(cell -> cell.getValue().getValue());
                znColumn.setPrefWidth(250);

                final TableView<Setting> table = new TableView<>();
                TableColumn<Setting, Number> indexColumn = new TableColumn<>("#");
                indexColumn.setStyle("-fx-font-weight: normal");
                indexColumn.setPrefWidth(30);

                indexColumn.setSortable(false);
                indexColumn.setCellValueFactory(
                        cell -> new ReadOnlyObjectWrapper<>(table.getItems().indexOf(cell.getValue()) + 1)); //нумерация с 1!
                // The rows are a new list sorted by ascending priority, so settings added to or
                // removed from the source list later do not show here.
                table.setItems(FXCollections.observableArrayList(list.stream().sorted(Comparator.comparingInt(s -> s.priority)).collect(Collectors.toList())));

                table.setFixedCellSize(25);
                // The height tracks the row count: 25 px per row plus 30 for the header, so 4
                // settings give 130 px. The whole table is then visible, and only the outer scroll
                // pane scrolls.
                table.prefHeightProperty().bind(Bindings.size(table.getItems()).multiply(table.getFixedCellSize()).add(30));

                table.getColumns().addAll(indexColumn, paramColumn, znColumn);

                TitledPane tPane = new TitledPane(settingsGroup.getValue(), table);
                // Panes start collapsed so that many groups fit on the tab.
                tPane.setExpanded(false);
                lastTitledPane = tPane;
                Font font = Font.font("System", FontWeight.BOLD, 12);
                tPane.setFont(font);
                groupsBox.getChildren().add(tPane);
            }

            // The last pane added is expanded only when it is the only group on the tab.
            if (groupsBox.getChildren().size() == 1 && lastTitledPane != null) {
                lastTitledPane.setExpanded(true);
            }

            scrollPane.setContent(groupsBox);
            scrollPane.setFitToWidth(true);

            Tab tab = new Tab();
            tab.setText(pair.getValue().getName());
            tab.setContent(scrollPane);
            settingsTabPane.getTabs().add(tab);
        }
        tabSettings.setContent(settingsTabPane);
        return tabSettings;
    }

    /**
     * Builds one pie chart tab per diagram in the archive, each slice being a label with its
     * count. A diagram with no counts gets no tab: the tab object is created but skipped before it
     * is added.
     */
    private Tab getTabJDiagram() {
        Tab tableArch = new Tab();
        tableArch.setText("Диаграммы");
        // DecimalFormat follows the default locale, so the decimal separator in the percentages
        // can be a comma.
        DecimalFormat f = new DecimalFormat("#0.00");

        TabPane pieTabPane = new TabPane();
        HashMap<String, HashMap<String, Integer>> arrDiagrams = arc.getArrDiagram();
        for (Map.Entry<String, HashMap<String, Integer>> pair : arrDiagrams.entrySet()) {
            Tab tab = new Tab();
            tab.setText(pair.getKey());
            if (pair.getValue().size() == 0) {
                continue;
            }
            Iterator<Map.Entry<String, Integer>> its = pair.getValue().entrySet().iterator();
            PieChart pieChart = new PieChart();
            // The total is summed in a first pass because every slice label needs its share of
            // that total.
            int sum = 0;
            while (its.hasNext()) {
                Map.Entry<String, Integer> pairD = its.next();
                sum += pairD.getValue();
            }
            its = pair.getValue().entrySet().iterator();

            while (its.hasNext()) {
                Map.Entry<String, Integer> pairD = its.next();
                // Example: counts {A:3, B:1} give a total of 4 and the labels "A\n(3, 75.00%)" and
                // "B\n(1, 25.00%)".
                final PieChart.Data slice = new PieChart.Data(pairD.getKey() + "\n" + "(" + pairD.getValue() + ", " + f.format((double) pairD.getValue() / sum * 100) + "%" + ")", pairD.getValue());
                pieChart.getData().add(slice);
            }
            // A final copy of the total, since the tooltip lambda cannot capture the changing sum.
            int summ = sum;

            pieChart.getData().forEach(data -> {
                Tooltip tooltip = new Tooltip();
                // The tooltip repeats the slice label followed by the percentage computed from the
                // pie value, e.g. "… = 75.00%".
                tooltip.setText(data.getName() + " = " + f.format(data.getPieValue() / summ * 100) + "%");
                tooltip.setStyle("-fx-font: 14 arial;");
                Tooltip.install(data.getNode(), tooltip);

                // When a slice's value changes, its tooltip text becomes the new raw value
                // followed by "%".
                data.pieValueProperty().addListener((observable, oldValue, newValue) -> tooltip.setText(String.valueOf(newValue) + "%"));
            });
            tab.setContent(pieChart);
            pieTabPane.getTabs().add(tab);
        }
        tableArch.setContent(pieTabPane);

        return tableArch;
    }


    /**
     * The "Аварии" tab shows FTT.getContent(), so FTT must already be created, which getTabPane
     * does before calling this.
     */
    private Tab getFastTab() {
        final Tab tab = new Tab("Аварии");

        tab.setOnSelectionChanged(t -> {

        });

        final TabPane tabPane = new TabPane();

        for (int i = 0; i < FTT.tabs.size(); i++) {
            tabPane.getTabs().add(FTT.tabs.get(i));
        }
        tab.setContent(FTT.getContent());
        return tab;
    }

    /**
     * Turns a raw parameter value into display text. An exact match in the config's formatParamArr
     * wins over any format code. Otherwise the code selects the layout: the value is scaled, given
     * a sign, split into time or date fields, or printed in hex. Unknown codes and code 0 give
     * plain decimal. A null Format throws when unboxed in the switch.
     */
    public static String getRepresentation(int val, Integer Format, int pos, Archive arc, Record item) {
        String result = "";
        for (int i = 0; i < arc.getConfig().formatParamArr.size(); i++) {
            if (val == arc.getConfig().formatParamArr.get(i).val) {
                return arc.getConfig().formatParamArr.get(i).form;
            }
        }

        switch (Format) {
            case 0://Десятичное представление
                return Integer.toString(val);
            case 1://98765 -> 9876.5 - XXXX.X знакоразрядное
            {
                // When the measure names an additional parameter (pos not -1) and that parameter
                // in the same record equals additional.val, the value is multiplied by
                // additional.factor before it is formatted.
                int addPos = arc.getConfig().getMeasure(pos).additional.pos;
                if (addPos != -1) {
                    if (item.getParameter(addPos) == arc.getConfig().getMeasure(pos).additional.val) {
                        val *= arc.getConfig().getMeasure(pos).additional.factor;
                    }
                }

                // Negatives are made positive first, because Java's remainder keeps the sign: -15
                // would give "-1.-5", whereas this gives "-1.5". Example: 98765 gives "9876.5".
                if (val < 0) {
                    val *= -1;
                    return "-" + val / 10 + "." + val % 10;
                }
                return val / 10 + "." + val % 10;
            }
            case 2://987 -> 9.87 - X.XX знакоразрядное
                // Example: 987 gives tail 87 and "9.87"; 905 gives tail 5, a padding zero, and
                // "9.05".
                int tail = val % 100;
                result = val / 100 + ".";
                if (tail < 10) result += "0";
                result += tail;
                // Measures with an additional parameter get a leading "-" whenever the formatted
                // value is above zero.
                if (arc.getConfig().getMeasure(pos).additional.pos != -1 && Double.parseDouble(result) > 0)
                    result = "-" + result;

                return result;
            case 3://9876 -> 9.876 - X.XXX знакоразрядное
            {
                // The fraction is left-padded to three digits by counting its digits. Example:
                // 9005 gives tmp 5, nDigits 1, two zeros, and "9.005"; 9000 gives "9.000".
                result = val / 1000 + ".";
                int tmp = val % 1000;
                int nDigits = 1;
                while (tmp >= 10) {
                    tmp = tmp / 10;
                    nDigits++;
                }
                for (int i = 0; i < 3 - nDigits; i++) {
                    result += "0";
                }
                result += val % 1000;
                if (arc.getConfig().getMeasure(pos).additional.pos != -1 && Double.parseDouble(result) > 0)
                    result = "-" + result;
                return result;
            }
            case 4://32777 -> +9 - +X Десятичная со знаком
                // 32768 counts as zero: 32777 gives "+9", 32768 gives "+0" and 32760 gives "-8".
                if (val - 32768 >= 0)
                    return "+" + (val - 32768);
                else
                    return "-" + (32768 - val);
            case 5://32795 -> +2.7 - +X.X Десятичная со знаком знакоразрядная
                // Same offset with one decimal place: 32795 gives 27 and "+2.7", and 32763 gives 5
                // and "-0.5".
                if (val - 32768 >= 0)
                    return "+" + (val - 32768) / 10 + "." + (val - 32768) % 10;
                else
                    return "-" + (32768 - val) / 10 + "." + (32768 - val) % 10;
            case 6://615 -> 10ч15 - X ч XX
                // The value is minutes, split into hours and zero-padded minutes: 615 gives
                // "10ч15" and 605 gives "10ч05".
                return val % 60 < 10 ? val / 60 + "ч0" + val % 60 : val / 60 + "ч" + val % 60;
            case 7://615 -> 10м15 - X м XX
                // Same split as code 6 with "м" as separator: 615 gives "10м15".
                return val % 60 < 10 ? val / 60 + "м0" + val % 60 : val / 60 + "м" + val % 60;
            case 8://1512 -> 12/15  - DD/MM Дата
            {
                // The hundreds are the month and the last two digits the day, printed day first
                // with padding: 1512 gives "12/15" and 305 gives "05/03".
                int month = val / 100;
                int date = val % 100;
                if (date < 10)
                    result = "0";
                result += date + "/";
                if (month < 10)
                    result += "0";
                result += month;
                return result;
            }
            case 9://2107 -> 21:07 - hh:mm Время
            {
                // 2107 gives "21:07"; 905 gives "09:05".
                int hours = val / 100;
                int minutes = val % 100;
                if (hours < 10)
                    result = "0";
                result += hours + ":";
                if (minutes < 10)
                    result += "0";
                result += minutes;
                return result;
            }
            case 10://49153 -> c001h - XXXXh Шестнадцатеричная
            {
                // Lower-case hex padded to four digits with an "h" suffix: 255 gives "00ffh" and
                // 49153 gives "c001h". Longer hex strings get no padding.
                String tmp = Integer.toHexString(val);
                for (int i = 0; i < 4 - tmp.length(); i++)
                    result += "0";
                result += Integer.toHexString(val) + "h";
                return result;
            }
            case 21://65526 -> -9 - -X десятичная со знаком
                // Values from 32768 up count down from 65535: 65526 gives "-9" and 65535 gives
                // "-0". Values below 32768 print as "+value".
                if (val - 32768 >= 0)
                    return "-" + (65535 - val);
                else return "+" + val;
            case 22://65518 -> -1.7 - -X.X десятичная со знаком знакоразрядная
                // Same split with one decimal place: 65518 gives 17 and "-1.7", and 25 gives
                // "+2.5".
                if (val - 32768 >= 0)
                    return "-" + (65535 - val) / 10 + "." + (65535 - val) % 10;
                else
                    return "+" + val / 10 + "." + val % 10;
            case 23: //65533 -> -0.02 - -X.XX десятичная со знаком знакоразрядная
                // Two decimal places, written digit by digit: 65533 gives 2 and "-0.02", and 123
                // gives "+1.23".
                if (val - 32768 >= 0)

                    return "-" + (65535 - val) / 100 + "." + (65535 - val) % 100 / 10 + (65535 - val) % 100 % 10;
                else
                    return "+" + val / 100 + "." + val % 100 / 10 + val % 100 % 10;
            case 24://16 -> 10 - XX Шестнадцатеричная
            case 25://16 -> 10 - XXX Шестнадцатеричная (дублирование)
            case 26://16 -> 10 - XXXX Шестнадцатеричная (дублирование)
                // Codes 24 to 26 all give unpadded lower-case hex: 16 gives "10".
                return Integer.toHexString(val);
            case 67: //525 -> 2ч13 - X ч XX (старший байт - часы, младший - минуты)
                // The value is split by 256, the high byte as hours and the low byte as padded
                // minutes: 525 gives "2ч13" and 517 gives "2ч05".
                return val % 256 < 10 ? (val / 256) + "ч0" + val % 256 : (val / 256) + "ч" + val % 256;
            default:
                return Integer.toString(val);
        }
    }

}
