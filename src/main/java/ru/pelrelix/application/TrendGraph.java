/*
 * Builds a "Trends" tab with two sub-tabs: a mixed-archive view drawn by TabTrendAllGraph and a
 * start-trend view drawn by StartTrendGraph. Each view has a checkbox and colour picker for every
 * measure flagged isTrends, plus zoom, point and reset controls. Each view keeps its own
 * SettingGraph, which it shares with its graph object. The settings are read from a serialized
 * file per ISA under the user's default directory, or created with random colours, and are
 * rewritten after each control change. The graph objects exist only after getTabTrendGraph has
 * built the tabs, so size updates before then do nothing.
 */
package ru.pelrelix.application;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.swing.filechooser.FileSystemView;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.StartTrendArr;
import ru.pelrelix.ConfigFile.MeasureValue;
import ru.pelrelix.Parameters.SettingGraph;

public class TrendGraph {
    /**
     * Provides the measure config, saved trend colours, the ISA used in settings file names and
     * the list of recorded starts.
     */
    private Archive arc;

    /**
     * Created empty and handed to the graph objects, then placed at the top of each view's
     * toolbar.
     */
    private Label trendAllXLable, trendAllYLable;
    private Label trendStartX , trendStartY;


    /**
     * saveUI belongs to the mixed view and saveStartUI to the start view; each is filled by its
     * init method, mutated by the control handlers and then written to its own file.
     */
    private SettingGraph saveUI,saveStartUI;

    /**
     * The VBoxes the graphs draw into; each becomes the center of its BorderPane, and the start
     * one is also redrawn when a table row is clicked.
     */
    private VBox graphScrollPane;
    private VBox startGraphScrollPane;

    /**
     * Both stay null until the tab builders run.
     */
    private  TabTrendAllGraph TTAG;
    private StartTrendGraph STG;

    /**
     * Only stores the archive and creates the labels; settings and graph objects are created
     * later, when the tabs are built.
     */
    public TrendGraph(Archive arc){
        this.arc = arc;

        trendAllXLable = new Label("");
        trendAllYLable = new Label("");
        trendStartX = new Label("");
        trendStartY = new Label("");
    }

    public void stop(){
    }

    /**
     * Forwards the new size to both graphs. Any exception is swallowed, so a call before the tabs
     * exist (null graph fields) does nothing, and a failure in the first graph also skips the
     * second.
     */
    public void updateSizeGraph(int size){
        try {
            TTAG.updateSize(size);
            STG.updateSize(size);
        }catch(Exception e){}
    }

    /**
     * Builds the mixed-archive tab first, then the start-trend tab; each call creates its own
     * settings and graph object.
     */
    public Tab getTabTrendGraph(){
        Tab trendsTab = new Tab("Тренды");
        TabPane trendPane = new TabPane();

        trendPane.getTabs().add(getTrendGraph());
        trendPane.getTabs().add(getStartTrend());
        trendsTab.setContent(trendPane);

        return trendsTab;
    }
    public Tab getStartTrend() {
        Tab graphTrend = new Tab("Пусковые тренды");
        BorderPane graphPane = new BorderPane();
        HBox itemsAndToolPane = new HBox();
        VBox itemsPane = new VBox();
        itemsPane.setMaxWidth(180);
        itemsPane.setMinWidth(180);
        itemsPane.getChildren().add(new Label("Текущие значения"));
        VBox contentItem = new VBox();

        // Must run before the StartTrendGraph constructor, which receives saveStartUI.
        saveStartInit();

        STG = new StartTrendGraph(arc,saveStartUI,trendStartX,trendStartY);

        // Only measures with isTrends get a row; the order follows the HashMap's iteration order.
        HashMap<Integer, MeasureValue> arrMeasure = arc.getConfig().getArrMeasure();
        for (Map.Entry<Integer, MeasureValue> pair : arrMeasure.entrySet()) {
            if (pair.getValue().isTrends) {
                HBox itemPane = new HBox();
                itemPane.setSpacing(10);
                CheckBox item = new CheckBox(pair.getValue().name);
                item.setSelected(saveStartUI.getFlagTrend(pair.getValue().name));
                item.setMaxWidth(100);
                item.setMinWidth(100);
                ColorPicker colorPicker = new ColorPicker();
                // The settings colour applied a few lines below replaces whatever this sets, so
                // the picker starts with saveStartUI's colour.
                if (arc.save.ColorTrend.containsKey(pair.getValue().name))
                    colorPicker.setValue(Color.web(arc.save.ColorTrend.get(pair.getValue().name)));
                colorPicker.setMaxWidth(30);
                colorPicker.setMinWidth(40);
                colorPicker.setValue(Color.web(saveStartUI.getColor(pair.getValue().name)));
                // Stores the colour as six uppercase hex digits RRGGBB without '#'. Each 0..1
                // channel is scaled by 255 and truncated, e.g. red 0.5 gives 127, which becomes
                // "7F". The graph is then recoloured and the settings saved.
                colorPicker.setOnAction((event) -> {
                    saveStartUI.color.put(pair.getValue().name, ""
                            + String.format("%02X", (int) (255 * colorPicker.getValue().getRed())) +
                            String.format("%02X", (int) (255 * colorPicker.getValue().getGreen())) +
                            String.format("%02X", (int) (255 * colorPicker.getValue().getBlue()))
                    );
                    STG.updateColor();
                    saveStartUI();
                });
                // A new selection is undone when getSizeVisibleTrend() already exceeds 3, and this
                // check runs before the trend is added. Otherwise the visibility flag is stored
                // and the center is redrawn with time -1. The settings are saved after every
                // click, including refused ones.
                item.setOnAction(event -> {
                    if (item.isSelected()) {
                        if (saveStartUI.getSizeVisibleTrend() > 3) item.setSelected(false);
                        else {
                            saveStartUI.putTrend(item.getText(), true);
                            // The center is looked up at click time, so it finds the VBox
                            // installed after this loop.
                            STG.update((VBox) graphPane.getCenter(), -1);
                        }
                    } else {
                        saveStartUI.putTrend(item.getText(), false);
                        STG.update((VBox) graphPane.getCenter(), -1);
                    }
                    saveStartUI();
                });
                itemPane.getChildren().add(item);
                itemPane.getChildren().add(colorPicker);
                contentItem.getChildren().add(itemPane);
            }
        }
        startGraphScrollPane = new VBox();

        //рисуем
        STG.update(startGraphScrollPane,0);
        // The first draw uses time 0; row clicks pass an entry's time, and the checkboxes and
        // reset button pass -1.
        graphPane.setCenter(startGraphScrollPane);
        ScrollPane contentItemsSroll = new ScrollPane();
        contentItemsSroll.setContent(contentItem);

        VBox toolBar = new VBox();
        // Zoom flags are only stored and saved here; no redraw is triggered.
        CheckBox XCheck = new CheckBox("X");
        XCheck.setMaxWidth(100);
        XCheck.setSelected(saveStartUI.zoomX);
        XCheck.setMinWidth(100);
        XCheck.setOnAction(event -> {
            saveStartUI.zoomX = XCheck.isSelected();
            saveStartUI();
        });
        CheckBox YCheck = new CheckBox("Y");
        YCheck.setMaxWidth(100);
        YCheck.setSelected(saveStartUI.zoomY);
        YCheck.setMinWidth(100);
        YCheck.setOnAction(event -> {
            saveStartUI.zoomY = YCheck.isSelected();
            saveStartUI();
        });
        CheckBox ShepeCheck = new CheckBox("Точки");
        ShepeCheck.setMaxWidth(100);
        ShepeCheck.setSelected(saveStartUI.Shape);
        ShepeCheck.setMinWidth(100);
        // Point display goes through updateColor rather than a full redraw.
        ShepeCheck.setOnAction(event -> {
            saveStartUI.Shape = ShepeCheck.isSelected();
            STG.updateColor();
            saveStartUI();
        });

        // The reset redraws with time -1 and does not touch the saved settings.
        Button restart = new Button("Сбросить масштаб");
        restart.setOnAction(event -> {
            STG.update((VBox) graphPane.getCenter(), -1);
        });

        toolBar.getChildren().addAll(trendStartX, trendStartY, XCheck, YCheck, ShepeCheck, restart);

        itemsPane.getChildren().addAll(toolBar, contentItemsSroll);
        itemsAndToolPane.getChildren().addAll(itemsPane);

        // Copies the start entries once, when the tab is built; later changes to arc.startTrendArr
        // are not shown in this table.
        ObservableList<StartTrendArr> list = FXCollections.observableArrayList();
        list.addAll(arc.startTrendArr);

        TableView<StartTrendArr> table = new TableView<>();
        TableColumn<StartTrendArr,StartTrendArr> timeStart = new TableColumn<>("Время пуска");
        TableColumn<StartTrendArr,StartTrendArr> typeStart = new TableColumn<>("Тип пуска");
        TableColumn<StartTrendArr,Number> indexColumn = new TableColumn("#");

        indexColumn.setSortable(false);
        indexColumn.setMinWidth(30);
        // The row number is the item's list position plus one, so it starts at 1. indexOf returns
        // the first equal element and searches the whole list for every cell.
        indexColumn.setCellValueFactory(column ->
                new ReadOnlyObjectWrapper<>(table.getItems().indexOf(column.getValue())+1)
        );

        timeStart.setSortable(false);

        // The cell value is the row object itself; the cell factory below turns it into text.
        timeStart.setCellValueFactory(k -> {
            StartTrendArr value = k.getValue();
            return Bindings.createObjectBinding(() -> value);
        });
        // On empty rows the item is null, so getTimeString throws and the catch clears the text.
        timeStart.setCellFactory(column -> {
            return new TableCell<StartTrendArr, StartTrendArr>() {
                @Override
                protected void updateItem(StartTrendArr item, boolean empty) {
                    try {
                        String text = item.getTimeString();
                        setText(text);
                    } catch (Exception e) {
                        setText("");
                    }
                }
            };
        });
        // Same pattern as the time column, but the text comes from the entry's name field.
        typeStart.setCellValueFactory(k -> {
            StartTrendArr value = k.getValue();
            return Bindings.createObjectBinding(() -> value);
        });
        typeStart.setCellFactory(column -> {
            return new TableCell<StartTrendArr, StartTrendArr>() {
                @Override
                protected void updateItem(StartTrendArr item, boolean empty) {
                    try {
                        String text = item.name;
                        setText(text);
                    } catch (Exception e) {
                        setText("");
                    }
                }
            };
        });

        table.getColumns().add(indexColumn);
        table.getColumns().add(timeStart);
        table.getColumns().add(typeStart);

        table.setItems(list);
        // Clicking a non-empty row redraws the start graph at that entry's time; empty rows are
        // ignored.
        table.setRowFactory(tv -> {
            TableRow<StartTrendArr> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty()) {
                    StartTrendArr rowData = row.getItem();
                    STG.update(startGraphScrollPane, rowData.time);
                }
            });
            return row;
        });
        table.setMinWidth(350);


        // Layout: the start table is on the left, the graph in the center and the trend controls
        // on the right.
        graphPane.setLeft(table);

        graphPane.setRight(itemsAndToolPane);
        graphTrend.setContent(graphPane);

        return graphTrend;
    }

    /**
     * Builds the same layout as the start tab, minus the table, using TTAG and saveUI. Here update
     * takes no time argument.
     */
    private Tab getTrendGraph(){
        Tab graphTrend = new Tab("Смешанный архив");
        BorderPane graphPane = new BorderPane();
        HBox itemsAndToolPane = new HBox();
        VBox itemsPane = new VBox();
        itemsPane.setMaxWidth(180);
        itemsPane.setMinWidth(180);
        itemsPane.getChildren().add(new Label("Текущие значения"));
        VBox contentItem = new VBox();

        // Must run before the TabTrendAllGraph constructor, which receives saveUI.
        saveInit();

        TTAG = new TabTrendAllGraph(arc,saveUI,trendAllXLable,trendAllYLable);

        HashMap<Integer, MeasureValue> arrMeasure = arc.getConfig().getArrMeasure();
        for (Map.Entry<Integer, MeasureValue> pair : arrMeasure.entrySet()) {
            if (pair.getValue().isTrends) {
                HBox itemPane = new HBox();
                itemPane.setSpacing(10);
                CheckBox item = new CheckBox(pair.getValue().name);
                item.setSelected(saveUI.getFlagTrend(pair.getValue().name));
                item.setMaxWidth(100);
                item.setMinWidth(100);
                ColorPicker colorPicker = new ColorPicker();
                if (arc.save.ColorTrend.containsKey(pair.getValue().name))
                    colorPicker.setValue(Color.web(arc.save.ColorTrend.get(pair.getValue().name)));
                colorPicker.setMaxWidth(30);
                colorPicker.setMinWidth(40);
                colorPicker.setValue(Color.web(saveUI.getColor(pair.getValue().name)));
                // Uses the same RRGGBB encoding as the start view; this writes to saveUI and then
                // saves to the .param file.
                colorPicker.setOnAction((event) -> {
                    saveUI.color.put(pair.getValue().name, ""
                            + String.format("%02X", (int) (255 * colorPicker.getValue().getRed())) +
                            String.format("%02X", (int) (255 * colorPicker.getValue().getGreen())) +
                            String.format("%02X", (int) (255 * colorPicker.getValue().getBlue()))
                    );
                    TTAG.updateColor();
                    saveUi();
                });
                // Uses the same rule as the start view: a new selection is refused once
                // getSizeVisibleTrend() exceeds 3, and the settings are saved on every click.
                item.setOnAction(event -> {
                    if (item.isSelected()) {
                        if(saveUI.getSizeVisibleTrend() > 3)
                            item.setSelected(false);
                        else {
                            saveUI.putTrend(item.getText(), true);
                            TTAG.update((VBox) graphPane.getCenter());
                        }
                    } else {
                        saveUI.putTrend(item.getText(), false);
                        TTAG.update((VBox) graphPane.getCenter());
                    }
                    saveUi();
                });
                itemPane.getChildren().add(item);
                itemPane.getChildren().add(colorPicker);
                contentItem.getChildren().add(itemPane);
            }
        }
        // Created after the loop; the checkbox and reset handlers read the center at click time,
        // so they reach this VBox.
        graphScrollPane = new VBox();

        //рисуем
        TTAG.update(graphScrollPane);
        graphPane.setCenter(graphScrollPane);
        ScrollPane contentItemsSroll = new ScrollPane();
        contentItemsSroll.setContent(contentItem);

        VBox toolBar = new VBox();
        CheckBox XCheck = new CheckBox("X");
        XCheck.setMaxWidth(100);
        XCheck.setSelected(saveUI.zoomX);
        XCheck.setMinWidth(100);
        XCheck.setOnAction(event -> {
            saveUI.zoomX = XCheck.isSelected();
            saveUi();
        });
        CheckBox YCheck = new CheckBox("Y");
        YCheck.setMaxWidth(100);
        YCheck.setSelected(saveUI.zoomY);
        YCheck.setMinWidth(100);
        YCheck.setOnAction(event -> {
            saveUI.zoomY = YCheck.isSelected();
            saveUi();
        });
        CheckBox ShepeCheck = new CheckBox("Точки");
        ShepeCheck.setMaxWidth(100);
        ShepeCheck.setSelected(saveUI.Shape);
        ShepeCheck.setMinWidth(100);
        ShepeCheck.setOnAction(event -> {
            saveUI.Shape = ShepeCheck.isSelected();
            TTAG.updateColor();
            saveUi();
        });

        // Redraws the center without changing the saved zoom flags.
        Button restart = new Button("Сбросить маштаб");
        restart.setOnAction(event -> {
            TTAG.update((VBox) graphPane.getCenter());
        });

        toolBar.getChildren().addAll(trendAllXLable,trendAllYLable,XCheck,YCheck, ShepeCheck, restart);
        itemsPane.getChildren().addAll(toolBar,contentItemsSroll);
        itemsAndToolPane.getChildren().addAll(itemsPane);
        // Unlike the start tab, nothing is placed on the left.
        graphPane.setRight(itemsAndToolPane);
        graphTrend.setContent(graphPane);

        return graphTrend;
    }
    /**
     * Creates the directory InfoPortal_v3/paramGraphTrend under the default directory, then
     * serializes saveUI to <ISA>.param there. Any failure is swallowed, so the settings stay only
     * in memory.
     */
    private void saveUi(){
        try {
            new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/paramGraphTrend/").mkdirs();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(Files.newOutputStream(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/paramGraphTrend/" + arc.ISA + ".param")));
            objectOutputStream.writeObject(saveUI);
            objectOutputStream.close();
        }catch (Exception e) { }
    }
    /**
     * Any read failure (a missing file, an unreadable stream or a class that isn't SettingGraph)
     * falls back to fresh settings. Each trend measure then gets a random colour. nextInt(255)
     * yields 0..254, so for example 10, 200, 0 becomes "0AC800". Fresh defaults are written only
     * on the first control change.
     */
    public void saveInit(){
        try (ObjectInputStream objectInputStream = new ObjectInputStream(Files.newInputStream(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()+"/InfoPortal_v3/paramGraphTrend/"+arc.ISA+".param")))) {
            saveUI = (SettingGraph) objectInputStream.readObject();
        } catch (Exception ex) {
            saveUI = new SettingGraph(arc.ISA);
            for(int i=0;i<arc.getConfig().Measure_size;i++) {
                if(arc.getConfig().getMeasure(i).isTrends) {
                    Random random = new Random();
                    String rgbColor = String.format("%02X", random.nextInt(255)) +
                            String.format("%02X", random.nextInt(255)) +
                            String.format("%02X", random.nextInt(255));
                    saveUI.addColor(arc.getConfig().getMeasure(i).name, rgbColor);
                }
            }
        }
    }
    /**
     * Works like saveInit but uses the .paramStart file. Its random defaults are drawn separately,
     * so the two views usually start with different colours.
     */
    public void saveStartInit(){
        try (ObjectInputStream objectInputStream = new ObjectInputStream(Files.newInputStream(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()+"/InfoPortal_v3/paramGraphTrend/"+arc.ISA+".paramStart")))) {
            saveStartUI = (SettingGraph) objectInputStream.readObject();
        } catch (Exception ex) {
            saveStartUI = new SettingGraph(arc.ISA);
            for(int i=0;i<arc.getConfig().Measure_size;i++) {
                if(arc.getConfig().getMeasure(i).isTrends) {
                    Random random = new Random();
                    String rgbColor = String.format("%02X", random.nextInt(255)) +
                            String.format("%02X", random.nextInt(255)) +
                            String.format("%02X", random.nextInt(255));
                    saveStartUI.addColor(arc.getConfig().getMeasure(i).name, rgbColor);
                }
            }
        }
    }

    /**
     * Writes saveStartUI to <ISA>.paramStart in the same directory as saveUi, and also ignores
     * failures.
     */
    private void saveStartUI(){
        try {
            new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/paramGraphTrend/").mkdirs();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(Files.newOutputStream(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/paramGraphTrend/" + arc.ISA + ".paramStart")));
            objectOutputStream.writeObject(saveStartUI);
            objectOutputStream.close();
        }catch (Exception e) { }
    }
}
