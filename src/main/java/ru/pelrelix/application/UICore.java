/*
 * Builds and runs the main JavaFX window of an archive viewer. init() restores GlobalParameters
 * and version text from the user's documents folder and creates the range controls and the archive
 * tree; start() then assembles the menu bar, toolbar, layout and every dialog handler. An archive
 * file is opened either through openArchive or by double-clicking a tree leaf. Both paths clear
 * the current dashboard, show a modal progress window and start an ArcParser that is handed this
 * object. arcVisual makes an Archive the active one, builds its tabs through TabPaneBuilder, fills
 * the date range and, for a new archive, adds a leaf to the deposit, bush, bore and serial-number
 * tree. The fields activeArchive, tpb, tabPane, arr and GP are shared by the menu actions, so
 * export, report, range filter and parameter dialogs all act on the archive that is currently
 * active.
 */
package ru.pelrelix.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.filechooser.FileSystemView;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.ArchiveMini;
import ru.pelrelix.Archive.Settings;
import ru.pelrelix.ArchiveParse.ArcParser;
import ru.pelrelix.ConfigFile.ConfigFile;
import ru.pelrelix.Export.ExcelExporter;
import ru.pelrelix.Export.ReportGenerator;
import ru.pelrelix.Main;
import ru.pelrelix.ModBus.ModBusUI;
import ru.pelrelix.Parameters.GlobalParameters;
import ru.pelrelix.Parameters.SaveLoaderParam;
import ru.pelrelix.application.UIComponents.TimeSpinner;

/**
 * Основной класс приложения. Содержит главное окно, меню, проводник по архивам. Центральное окно - вкладки со всеми
 * сформированными вкладками графиков.
 * <p>
 * В главном окне расположены: главное меню, дерево архивов и оснавная рабочая панель.
 * <p>
 * Меню содержит: инфомацию об приложении, действие Открыть архив, действие Выход, Видимость основной панели настроек,
 * Экспорт в EXEL, Чтение архива по Modbus, Сформировать отчет, Зачистить настройки, Версию приложения.
 * Рабочая панель содержит: Открытие архива, Видимость основной панели настроек, Поле выбра диапазона даты,
 * кнопка Применить фильтр диапазона.
 */

public class UICore extends Application {
    /**
     * Список всех выбранных данных для экспортирования.
     */
    private HashMap<String, Boolean> exportFlags;

    /**
     * Ссылка на гловное окно приложения
     */
    private Stage appStage;

    /**
     * Корневой элемент для центрально окна приложения.
     */
    private BorderPane root;

    /**
     * Нижняя инфоронмация об активном архиве.
     */
    private Label footLabel;

    /**
     * Формат времени начальной границы
     */
    private TimeSpinner fromTime;

    /**
     * Формат времени конечной границы
     */
    private TimeSpinner toTime;

    /**
     * Формат времени даты начальной границы
     */
    private DatePicker fromDate;

    /**
     * Формат времени даты конечной границы
     */
    private DatePicker toDate;

    /**
     * Дерево архивов
     */
    private TreeView<ArchiveMini> arcTree;

    /**
     * Массив всех открытых архивов
     */
    private HashMap<Integer, ArchiveMini> arrArc;

    /**
     * Активный архив
     */
    private Archive activeArchive;

    /**
     * Индекс активного архива
     */
    private int activeIndex = -1;

    /**
     * Индекс архва изначального
     */
    private int index = 0;

    /**
     * Сборщик панели Tab
     */
    private TabPaneBuilder tpb = null;

    /**
     * Панель для дешбордов
     */
    private TabPane tabPane = null;

    /**
     * Иконка приложения
     */
    private Image img;

    /**
     * Флаг на формирование данных настроек
     */
    private boolean settingOK = false;

    /**
     * Флаг на формирование данных измерений
     */
    private boolean measureOK = false;

    /**
     * Массив данных определяющих отображение статистики
     */
    private ArrayList<String> arr;

    /**
     * Массив данных флагов для экспорта в Excel
     */
    private boolean[] exportExcel;

    /**
     * Индекс блока в конфигурации с которого собрается информация для экспорта.
     */
    private int indexExcel = 3;

    /**
     * Флаг для разрешения изменения дерева и информации главной конели (убирать или делать окно заисимое от размера дерева)
     */
    private boolean flagTree = false;

    /**
     * Ширина пнанели с деревом
     */
    private final int sizeTree = 245;

    /**
     * Сслыка на главные параметры приложения
     */
    private GlobalParameters GP;


    /**
     * Инициализация всего главного окна приложения
     */
    public void init() throws Exception {
        // init() runs before start() and not on the FX application thread, so this pause delays
        // the main window by two seconds before any parameter or control is created.
        Thread.sleep(2000);
        /**
         * Заружаем сохраненные параметры приложения.
         */
        try {
            // Settings live under the user's default documents directory. Any failure (missing
            // file, unreadable or incompatible data) falls back to defaults, so GP is never null
            // after this block.
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(FileSystemView.getFileSystemView()
                    .getDefaultDirectory().getPath() + "/InfoPortal_v3/config.Gparam"))) {
                GP = (GlobalParameters) objectInputStream.readObject();
            }
        } catch (Exception ex) {
            // On a first run the file does not exist yet, so this trace is printed then too; the
            // fresh GlobalParameters then carries whatever its constructor sets.
            ex.printStackTrace();
            GP = new GlobalParameters();
        }

        /**
         * Загружаем инфорамцию о папрамтрах приложения (версия и дата)
         */
        try {
            FileInputStream fstream = new FileInputStream(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()
                    + "/InfoPortal_v3/info.txt");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
                GP.version = br.readLine();
                GP.date = br.readLine();
            }
        } catch (Exception ex1) {

        }

        // The same icon image is attached to every window, alert and progress dialog created
        // later, so it must be loaded here, before start() and any handler runs.
        Class<?> clazz = getClass();
        InputStream input = clazz.getResourceAsStream("/Resource/cabview.bmp");
        img = new Image(input);

        // start() assigns a new Label to footLabel before building the scene, so this first
        // instance is never placed in the window; arcVisual and closeActiveArchive update
        // whichever label the field holds when they run.
        footLabel = new Label();

        // The time spinners accept typed input. The date pickers below reject typed text and
        // change only through their calendar popups or through arcVisual, which loads the
        // archive's minimum and maximum dates into all four controls.
        fromTime = new TimeSpinner();
        fromTime.setEditable(true);
        toTime = new TimeSpinner();
        toTime.setEditable(true);

        fromDate = new DatePicker();
        fromDate.setEditable(false);
        toDate = new DatePicker();
        toDate.setEditable(false);

        // The root item holds an empty ArchiveMini and stays expanded. setArcInTree hangs deposit
        // nodes directly under it, so leaves sit five levels down: deposit, bush, bore, serial
        // number, then archive.
        arcTree = new TreeView<>();
        arrArc = new HashMap<>();
        ArchiveMini am = new ArchiveMini();
        TreeItem<ArchiveMini> root1 = new TreeItem<>(am);
        root1.setExpanded(true);
        arcTree.setRoot(root1);

        // One context menu object is shared by all cells. updateItem attaches it only to rows
        // whose item reports isFull(), and its actions find the archive through the tree
        // selection, not through the clicked cell.
        ContextMenu contextMenu = new ContextMenu();

        MenuItem save = new MenuItem("Сохранить дерево");
        save.setDisable(true);
        save.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                System.out.println("save...");
            }
        });

        // Builds a small window, modal to the main stage, with two columns: captions on the left
        // and values on the right, filled from the ArchiveMini of the selected tree item.
        MenuItem atr = new MenuItem("Атрибуты архива");
        atr.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                HBox rootAtr = new HBox();
                VBox infoPane = new VBox();
                VBox valuePane = new VBox();
                // The attributes are those of the chosen leaf, open or not.
                ArchiveMini chosen = arcTree.getSelectionModel().getSelectedItem().getValue();
                // LocalDate.parse expects the ISO year-month-day form. The stored text comes from
                // the toString() call in arcVisual, and the parsed date is shown as a day number
                // followed by the month text from FormatData.getMonth.
                LocalDate chosenDate = LocalDate.parse(chosen.getDateRead());

                Label name = new Label("Имя устройства");
                Label nameValue = new Label(chosen.getName());

                Label version = new Label("Версия ПО");
                rootAtr.setSpacing(30);
                // The integer software version is shown with a dot before its last two digits: 312
                // becomes "3.12" and 1005 becomes "10.05". The insert position is the length minus
                // two, so the value needs at least two digits for that position to be valid.
                StringBuffer soft = new StringBuffer(Integer.toString(chosen.getSoftwareVersion()));
                soft.insert(soft.length()-2, ".");
                Label versionValue = new Label(soft.toString());

                Label isa = new Label("ИСА");
                Label isaValue = new Label(FormatData.getISA(chosen.getISA()));

                Label deposite = new Label("Месторождение");
                Label depositeValue = new Label(Integer.toString(chosen.getDeposit()));

                Label bush = new Label("Куст");
                Label bushValue = new Label(Integer.toString(chosen.getBush()));

                Label bore = new Label("Скважина");
                Label boreValue = new Label(Integer.toString(chosen.getBore()));

                Label serial = new Label("Серийный номер");
                Label serialValue = new Label(Integer.toString(chosen.getSerialNumebr()));

                Label timeRead = new Label("Время считывания");
                Label timeReadValue = new Label(chosen.getTimeRead());

                Label dateRead = new Label("Дата считывания");
                Label dateReadValue = new Label(Integer.toString(chosenDate.getDayOfMonth()) + " "
                        + FormatData.getMonth(chosenDate.getMonthValue()));

                // The button first gets an empty handler. Its closing handler is attached further
                // down, after newWindow exists, and replaces this one.
                Button ok = new Button("Ok");
                ok.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                    }

                });

                // Captions and values are added in the same order, so row n of infoPane labels row
                // n of valuePane; reordering one list without the other misaligns them. The Ok
                // button is the extra last entry of the value column.
                infoPane.getChildren().addAll(name, version, isa, serial, deposite,
                        bush, bore, timeRead, dateRead);
                valuePane.getChildren().addAll(nameValue, versionValue, isaValue, serialValue, depositeValue,
                        bushValue, boreValue, timeReadValue, dateReadValue, ok);
                rootAtr.getChildren().addAll(infoPane, valuePane);
                Stage newWindow = new Stage();

                newWindow.setTitle("Атрибуты архива");
                newWindow.setScene(new Scene(rootAtr, 300, 300));
                // Modality and owner must be set before show(), which comes next. WINDOW_MODAL
                // blocks input only to appStage while this window is open.
                newWindow.initModality(Modality.WINDOW_MODAL);
                newWindow.initOwner(appStage);
                newWindow.show();
                newWindow.getIcons().add(img);
                // setOnAction replaces the previous handler rather than adding one, so only this
                // closing handler runs when Ok is pressed.
                ok.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        newWindow.close();
                    }
                });
            }
        });

        MenuItem deletArchive = new MenuItem("Удалить архив");
        deletArchive.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // The leaf's index is the counter value arcVisual assigned when the archive was
                // added. deletArchive looks the leaf up by that number, not by its position in the
                // tree.
                final int selectedArchive =
                        arcTree.getSelectionModel()
                                .getSelectedItem()
                                .getValue().getIndex();
                deletArchive(selectedArchive);
            }
        });

        contextMenu.getItems().addAll(save, atr, deletArchive);

        // Empty rows arrive with a null item, so getMessage throws and the catch blanks the text.
        // Grouping nodes show whatever getMessage returns for their partly filled ArchiveMini.
        arcTree.setCellFactory(treeView -> {
            return new TreeCell<ArchiveMini>() {
                @Override
                public void updateItem(ArchiveMini item, boolean empty) {
                    super.updateItem(item, empty);
                    // A reused cell drops the menu of the leaf it showed before.
                    setContextMenu(null);
                    try {
                        setText(item.getMessage());
                        if (item.isFull()) {
                            setContextMenu(contextMenu);
                        }
                    } catch (Exception ex) {
                        setText("");
                    }
                }
            };
        });

        // Inside the anonymous handler below, this would be the handler itself, so the UICore
        // instance is captured here for ArcParser.
        UICore core = this;
        arcTree.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                final TreeItem<ArchiveMini> item = arcTree.getSelectionModel().getSelectedItem();
                // Clicks with nothing selected, or on items whose isFull() is false, do nothing;
                // only full items can be reopened.
                if (item == null || !item.getValue().isFull()) {
                    return;
                }
                // A double click reopens the archive file recorded in the leaf. The current
                // dashboard is closed first, then activeIndex is set to the leaf's index before
                // parsing starts, so deletArchive treats this leaf as the displayed one.
                if (mouseEvent.getClickCount() == 2) {
                    closeActiveArchive();
                    activeIndex = item.getValue().getIndex();
                    // The progress window holds a status label, the progress bar and a cancel
                    // button anchored to the right; openArchive and the Excel export build the
                    // same layout.
                    Label secondLabel = new Label("");
                    ProgressBar PB = new ProgressBar();
                    PB.setMinWidth(395);
                    PB.setProgress(0);
                    VBox secondaryLayout = new VBox();
                    AnchorPane ap = new AnchorPane();
                    secondaryLayout.getChildren().add(secondLabel);
                    Button cancelButton = new Button();
                    AnchorPane.setRightAnchor(cancelButton, 30d);
                    AnchorPane.setTopAnchor(cancelButton, 10d);
                    ap.getChildren().add(cancelButton);
                    cancelButton.setText("Отмена");
                    Scene secondScene = new Scene(secondaryLayout, 400, 80);
                    Stage newWindow = new Stage();
                    secondaryLayout.getChildren().addAll(PB, ap);
                    newWindow.setTitle("Открытие архива");
                    newWindow.setScene(secondScene);
                    newWindow.initModality(Modality.WINDOW_MODAL);
                    newWindow.initOwner(appStage);
                    newWindow.getIcons().add(img);
                    newWindow.show();
                    // Close requests from the window frame are consumed, so the user cannot
                    // dismiss the progress window. It closes only when code calls close() on it,
                    // and ArcParser is given the window.
                    newWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {
                            event.consume();
                        }
                    });
                    File ArcFile = new File(item.getValue().getPath());
                    // The flag is false here and true in openArchive. The path comes from
                    // ArchiveMini.getPath, which was filled from arc.path when the leaf was
                    // created.
                    final ArcParser arcParser = new ArcParser(ArcFile, PB, secondLabel, core, newWindow,
                            false, GP);
                    cancelButton.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            arcParser.cancel();
                        }
                    });
                    // The cancel handler is wired before start(), so the cancel button can reach
                    // the parser from the moment it runs.
                    arcParser.start();
                }
            }
        });
    }

    /**
     * Точка запуска главного окна приложения.
     * Инициализация основного меню, иконнок, панелей.
     *
     * @param primaryStage Главное окно приложения
     */
    public void start(final Stage primaryStage) throws Exception {

        // Main.stage receives the same stage, so code outside this class can reach the main window
        // through that static field.
        appStage = primaryStage;
        Main.stage = primaryStage;
        // Every height change asks the tab builder to resize its charts with argument 0. Before
        // the first archive is shown tpb is null, and the change is ignored. The width listener
        // below has an empty body.
        appStage.heightProperty().addListener((obs, oldVal, newVal) -> {
            if (tpb != null) {
                tpb.updateSizeGraph(0);
            }
        });

        appStage.widthProperty().addListener((obs, oldVal, newVal) -> {

        });

        // The minimum size equals the scene size given later (774 by 515), and the window then
        // opens maximized.
        primaryStage.setMinHeight(515);
        primaryStage.setMinWidth(774);
        primaryStage.setMaximized(true);

        // Closing the main window asks for confirmation. Да calls System.exit(0), which ends the
        // JVM together with any parser, exporter or report still running. Any other answer
        // consumes the event, so the window stays open.
        primaryStage.setOnCloseRequest(event -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Выйти?");
            alert.setHeaderText("Точно выйти?");

            ButtonType ok = new ButtonType("Да");
            ButtonType dont = new ButtonType("Нет");
            // The default OK and Cancel buttons are removed, so the dialog offers only the two
            // custom types; the result is then compared to ok by identity.
            alert.getButtonTypes().clear();

            // The alert's window is cast to Stage only to give the dialog the application icon.
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(img);
            alert.getButtonTypes().addAll(ok, dont);
            Optional<ButtonType> option = alert.showAndWait();

            if (option.get() == null) {
                event.consume();
            } else if (option.get() == ok) {
                System.exit(0);
            } else {
                event.consume();
            }

        });

        MenuBar menuBar = new MenuBar();

        // Menus
        Menu fileMenu = new Menu("Файл");
        Menu helpMenu = new Menu("Помощь");
        Menu serviseMenu = new Menu("Сервис");
        Menu settingsMenu = new Menu("Настройки");

        // MenuItems
        MenuItem softVerItem = new MenuItem("О программе");
        // The About dialog loads its own copy of the icon and shows the version and date from GP,
        // both of which init() read from info.txt. The content and the Ok button are added after
        // show(), into a scene that is already set.
        softVerItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                VBox layouts = new VBox();
                layouts.setPadding(new Insets(15, 20, 10, 10));
                layouts.setSpacing(10);
                HBox layout = new HBox();

                Scene secondScene = new Scene(layouts, 350, 170);
                Stage newWindow = new Stage();
                newWindow.setTitle("О программе \"Инфо-Портал\"");
                newWindow.setScene(secondScene);
                newWindow.initModality(Modality.WINDOW_MODAL);
                newWindow.initOwner(primaryStage);

                Class<?> clazz = getClass();
                InputStream input = clazz.getResourceAsStream("/Resource/cabview.bmp");
                Image img = new Image(input);
                ImageView iv = new ImageView(img);
                layout.getChildren().add(iv);

                VBox vbox = new VBox();

                vbox.getChildren().addAll(new Label("\"Инфо-Портал\""),
                        new Label("Система мониторинга данных."),
                        new Label("Версия " + GP.version),
                        new Label("(C)ООО \"Разработчик\" 2018-" + GP.date),
                        new Label("http://vendor.example/"));
                layout.setSpacing(10);
                layout.getChildren().add(vbox);

                Button ok = new Button("OK");

                ok.setOnAction(closeEvent -> newWindow.close());
                newWindow.getIcons().add(img);
                newWindow.show();
                layouts.getChildren().add(layout);
                layouts.getChildren().add(ok);
            }
        });


        // Passing null makes openArchive show the file chooser; start() passes Main.arc instead to
        // open a given path directly.
        MenuItem openFileItem = new MenuItem("Открыть архив");
        openFileItem.setOnAction(event -> {
            openArchive(null);
        });
        MenuItem exitItem = new MenuItem("Выход");

        MenuItem showParameters = new MenuItem("Добавить/Скрыть параметр");

        //open
        Class<?> clazz = getClass();
        // Toolbar images come from the classpath folder /Resource. ivShow and ivHide are swapped
        // on the tree toggle button according to whether the tree is visible.
        InputStream input = clazz.getResourceAsStream("/Resource/open.gif");
        Image openImage = new Image(input);
        final ImageView ivOpen = new ImageView(openImage);

        // show
        InputStream input2 = clazz.getResourceAsStream("/Resource/nv_show.gif");
        Image showImage = new Image(input2);
        final ImageView ivShow = new ImageView(showImage);

        // hide
        InputStream input3 = clazz.getResourceAsStream("/Resource/nv_hide.gif");
        Image hideImage = new Image(input3);
        final ImageView ivHide = new ImageView(hideImage);

        // The button starts with the show image because start() leaves the left side of the layout
        // empty.
        final Button showHide = new Button("", ivShow);
        showHide.setTooltip(new Tooltip("Скрыть/Показать дерево архивов"));

        // The toolbar button and this menu item both toggle the tree. The button decides by
        // reading the menu item's check state and flips that check itself; a click on the menu
        // item flips it before its handler runs. This keeps the two controls in step.
        final CheckMenuItem showTree = new CheckMenuItem("Показать/Скрыть дерево архивов");
        showHide.setOnAction(event -> {
            if (showTree.isSelected()) {
                // Graphic swaps are posted with Platform.runLater, so they take effect after the
                // rest of this handler has changed the layout.
                Platform.runLater(() -> showHide.setGraphic(ivShow));
                root.setLeft(null);
                flagTree = false;
                showTree.setSelected(false);
                // Main.windowSizeH moves by the tree width: hiding adds 245 and showing subtracts
                // 245, so from 1000 a show gives 755 and a following hide returns it to 1000.
                // flagTree becomes true only when this button shows the tree; the menu item sets
                // it false in both branches.
                Main.windowSizeH += sizeTree;
            } else {
                flagTree = true;
                Platform.runLater(() -> showHide.setGraphic(ivHide));
                root.setLeft(arcTree);
                showTree.setSelected(true);
                Main.windowSizeH -= sizeTree;
            }
        });
        showTree.setSelected(false);
        // The check state has already flipped when this handler runs, so a selected item means the
        // tree is being shown.
        showTree.setOnAction(event -> {
            if (showTree.isSelected()) {
                flagTree = false;
                Main.windowSizeH -= sizeTree;
                Platform.runLater(() -> showHide.setGraphic(ivHide));
                root.setLeft(arcTree);
            } else {
                flagTree = false;
                Main.windowSizeH += sizeTree;
                Platform.runLater(() -> showHide.setGraphic(ivShow));
                root.setLeft(null);
            }
        });

        showParameters.setOnAction(event -> showParameters(primaryStage));


        // Nothing happens without an active archive. Otherwise the dialog lists one checkbox per
        // settings block of the archive, then three fixed boxes, all checked. exportFlags maps
        // each box's text to its state and is rebuilt every time the dialog opens.
        MenuItem exportToExcel = new MenuItem("Экспорт в Excel");
        exportToExcel.setOnAction(event -> {
            if (activeArchive == null)
                return;

            VBox layout = new VBox();
            ScrollPane scrollPane = new ScrollPane();
            Scene secondScene = new Scene(layout, 300, 400);
            Stage newWindow = new Stage();
            newWindow.setTitle("Выбор блоков");
            newWindow.setScene(secondScene);
            newWindow.initModality(Modality.WINDOW_MODAL);
            newWindow.initOwner(primaryStage);
            VBox vbox = new VBox();

            exportFlags = new HashMap<>();
            CheckBox checkAll = new CheckBox("Смешанный архив");

            // Each key is the checkbox caption, so two settings blocks with the same name share
            // one entry, and the last toggle of either box decides it.
            exportFlags.put(checkAll.getText(), true);
            checkAll.setSelected(true);
            checkAll.setOnAction(checkEvent -> {
                if (checkAll.isSelected()) {
                    exportFlags.put(checkAll.getText(), true);
                } else {
                    exportFlags.put(checkAll.getText(), false);
                }
            });

            CheckBox checkSettings = new CheckBox("Изменение уставок");
            exportFlags.put(checkSettings.getText(), true);
            checkSettings.setSelected(true);
            checkSettings.setOnAction(checkEvent -> {
                if (checkSettings.isSelected()) {
                    exportFlags.put(checkSettings.getText(), true);
                } else {
                    exportFlags.put(checkSettings.getText(), false);
                }
            });

            CheckBox checkMessage = new CheckBox("Системные сообщения");
            exportFlags.put(checkMessage.getText(), true);

            checkMessage.setSelected(true);
            checkMessage.setOnAction(checkEvent -> {
                if (checkMessage.isSelected()) {
                    exportFlags.put(checkMessage.getText(), true);
                } else {
                    exportFlags.put(checkMessage.getText(), false);
                }
            });

            // getSetting returns blocks keyed by integer. They are listed in the iteration order
            // of that HashMap, which is not guaranteed to follow key order.
            HashMap<Integer, Settings> arrSettings = activeArchive.getSetting();
            Iterator<Map.Entry<Integer, Settings>> it = arrSettings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Settings> pair = it.next();
                exportFlags.put(pair.getValue().getName(), true);
                final CheckBox check = new CheckBox(pair.getValue().getName());
                check.setSelected(true);
                check.setOnAction(checkEvent -> {
                    if (check.isSelected()) {
                        exportFlags.put(check.getText(), true);
                    } else {
                        exportFlags.put(check.getText(), false);
                    }
                });
                vbox.getChildren().add(check);

            }

            // The three fixed boxes are added after the loop, so they appear below the settings
            // blocks.
            vbox.getChildren().addAll(checkAll, checkSettings, checkMessage);

            scrollPane.setContent(vbox);
            Button ok = new Button("Экспортировать");
            Button close = new Button("Отмена");
            close.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    newWindow.close();
                }
            });
            ok.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The save dialog opens in GP.path, or in the user home directory when no
                    // folder has been remembered. The export does not change GP.path.
                    FileChooser fileChooser = new FileChooser();
                    if (GP.path == null) {
                        GP.path = System.getProperty("user.home");
                    }
                    fileChooser.setInitialDirectory(new File(GP.path));

                    FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel (*.xls)", "*.xls");
                    fileChooser.getExtensionFilters().add(extFilter);
                    // A cancelled save dialog returns null and leaves the selection window open
                    // with nothing exported.
                    File file = fileChooser.showSaveDialog(newWindow);

                    if (file != null) {
                        Label secondLabel = new Label("");
                        ProgressBar PB = new ProgressBar();
                        PB.setMinWidth(395);
                        PB.setProgress(0);
                        VBox secondaryLayout = new VBox();
                        AnchorPane ap = new AnchorPane();
                        secondaryLayout.getChildren().add(secondLabel);
                        Button cancelButton = new Button();
                        AnchorPane.setRightAnchor(cancelButton, 30d);
                        AnchorPane.setTopAnchor(cancelButton, 10d);
                        ap.getChildren().add(cancelButton);
                        cancelButton.setText("Отмена");
                        Scene secondScene = new Scene(secondaryLayout, 400, 80);
                        Stage newWindows = new Stage();
                        secondaryLayout.getChildren().addAll(PB, ap);
                        newWindows.setTitle("Экспорт архива");
                        newWindows.setScene(secondScene);
                        newWindows.initModality(Modality.WINDOW_MODAL);
                        newWindows.initOwner(appStage);
                        newWindows.getIcons().add(img);
                        newWindows.show();
                        newWindows.setOnCloseRequest(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                event.consume();
                            }
                        });
                        // The exporter receives arr, the list of hidden measurements that
                        // showParameters edits. arr is assigned only in showParameters, so it is
                        // null here until that dialog has been opened once. The exporter also gets
                        // the flags, the tab builder, the progress window and the chosen file.
                        final ExcelExporter exporter =
                                new ExcelExporter(arr, activeArchive, exportFlags, tpb, newWindows,
                                        PB, secondLabel, file);
                        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                exporter.cancel();
                            }
                        });
                        // Once the exporter has started, the block selection window closes, while
                        // the progress window, which ignores close requests, stays up.
                        exporter.start();
                        newWindow.close();
                    }
                }
            });

            HBox buttonPane = new HBox();
            buttonPane.setSpacing(130);
            buttonPane.getChildren().addAll(ok, close);
            layout.getChildren().addAll(
                    new Label("Выберите блоки, для экспорта:"), scrollPane, buttonPane);
            newWindow.getIcons().add(img);
            newWindow.show();

        });

        // This is the same confirmation as the main window close handler. Да ends the JVM; Нет
        // simply lets the dialog close, because there is no window event to consume here.
        exitItem.setOnAction(event -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Выйти?");
            alert.setHeaderText("Точно выйти?");
            ButtonType ok = new ButtonType("Да");
            ButtonType dont = new ButtonType("Нет");

            alert.getButtonTypes().clear();

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(img);

            alert.getButtonTypes().addAll(ok, dont);
            Optional<ButtonType> option = alert.showAndWait();

            if ((option.get() != null)) {
                if (option.get() == ok) {
                    System.exit(0);
                }
            }
        });
        // The three checkboxes show GP's current display flags and have empty handlers. The
        // choices are copied into GP only when Ok is pressed, so closing the window from its frame
        // discards them.
        MenuItem openSeting = new MenuItem("Параметры");
        openSeting.setOnAction(event -> {
            VBox layout = new VBox();
            Scene secondScene = new Scene(layout, 300, 150);

            Stage newWindow = new Stage();

            CheckBox checkDiagram = new CheckBox("Отображение диаграмм");
            checkDiagram.setSelected(GP.diagram);
            checkDiagram.setOnAction(diagramEvent -> {

            });

            CheckBox checkFast = new CheckBox("Отображение аварий");
            checkFast.setSelected(GP.fastTrend);
            checkFast.setOnAction(fastEvent -> {

            });

            CheckBox checkTrend = new CheckBox("Отображение трендов");
            checkTrend.setSelected(GP.trend);
            checkTrend.setOnAction(trentEvent -> {

            });

            Button OK = new Button("Ok");
            OK.setOnAction(okEvent -> {
                newWindow.close();
                GP.diagram = checkDiagram.isSelected();
                GP.fastTrend = checkFast.isSelected();
                GP.trend = checkTrend.isSelected();

                // The folder is created if absent, and the whole GP object, including path,
                // version and date, is serialized to config.Gparam, the file init() reads on the
                // next start. Any write failure is ignored silently.
                try {
                    new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()
                            + "/InfoPortal_v3/").mkdirs();
                    ObjectOutputStream objectOutputStream =
                            new ObjectOutputStream(new FileOutputStream(FileSystemView.getFileSystemView()
                                    .getDefaultDirectory().getPath() + "/InfoPortal_v3/config.Gparam"));
                    objectOutputStream.writeObject(GP);
                    objectOutputStream.close();
                } catch (Exception ex) {

                }
            });
            layout.getChildren().addAll(checkDiagram, checkFast, checkTrend, OK);
            newWindow.setScene(secondScene);

            newWindow.setTitle("Параметры");
            newWindow.setScene(secondScene);
            newWindow.initModality(Modality.WINDOW_MODAL);
            newWindow.initOwner(appStage);
            newWindow.getIcons().add(img);
            newWindow.show();
        });

        // Each click opens a new ModBusUI window, given the main stage and the shared icon.
        MenuItem readModbusItem = new MenuItem("Чтение архива");
        readModbusItem.setOnAction(event -> new ModBusUI(appStage, img).show());

        MenuItem reportItem = new MenuItem("Генерация отчета");
        reportItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Both report flags are reset because the checkboxes below start unchecked. Each
                // toggle copies its box's state into the matching field, and the fields are passed
                // to ReportGenerator when Ok is pressed.
                measureOK = false;
                settingOK = false;
                VBox layout = new VBox();
                Scene secondScene = new Scene(layout, 300, 150);
                Stage newWindow = new Stage();

                CheckBox checkSetting = new CheckBox("Генерировать уставки");
                checkSetting.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        settingOK = checkSetting.isSelected();
                    }
                });

                CheckBox checkMeasure = new CheckBox("Генерировать смешанный архив");
                checkMeasure.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        measureOK = checkMeasure.isSelected();
                    }
                });

                Button OK = new Button("Ok");
                // Ok closes the choice window, opens a progress window without a cancel button,
                // then starts the generator with the active archive and the two flags as they
                // stand.
                OK.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        newWindow.close();

                        Stage newWindows = new Stage();
                        Label lab = new Label("");
                        VBox layout = new VBox();
                        ProgressBar progressBar = new ProgressBar();
                        progressBar.setMinWidth(300);
                        layout.getChildren().addAll(lab, progressBar);
                        Scene secondScene = new Scene(layout, 300, 150);
                        newWindows.setScene(secondScene);
                        newWindows.setTitle("Генерация отчета");
                        newWindows.setScene(secondScene);
                        newWindows.initModality(Modality.WINDOW_MODAL);
                        newWindows.initOwner(appStage);
                        newWindows.getIcons().add(img);
                        newWindows.show();
                        ReportGenerator rg = new ReportGenerator(activeArchive, settingOK, measureOK,
                                progressBar, newWindows, lab);
                        rg.start();
                    }
                });
                layout.getChildren().addAll(checkSetting, checkMeasure, OK);
                newWindow.setScene(secondScene);
                newWindow.setTitle("Параметры");
                newWindow.setScene(secondScene);
                newWindow.initModality(Modality.WINDOW_MODAL);
                newWindow.initOwner(appStage);
                newWindow.getIcons().add(img);
                newWindow.show();
            }
        });

        // Deletes the folder paramGraphTrend under the documents folder, with everything in it,
        // then confirms with an information alert. If the folder is missing, Files.walk throws an
        // IOException; only its stack trace is printed and no alert appears.
        MenuItem removeSettings = new MenuItem("Сброс настроек");
        removeSettings.setOnAction(event -> {
            Path path = Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()
                    + "/InfoPortal_v3/paramGraphTrend/");
            try {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Reverse order puts every path before its parent, so files and subfolders are
                    // removed before the folder that holds them. For example, paramGraphTrend/a/x
                    // is deleted before paramGraphTrend/a, which goes before paramGraphTrend
                    // itself. The boolean returned by each delete is ignored.
                    walk.sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                }
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Сброс настроек");

                alert.setHeaderText("Файлы настроек графиков удалены");
                ButtonType ok = new ButtonType("Ок", ButtonBar.ButtonData.LEFT);
                alert.getButtonTypes().clear();

                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(img);
                alert.getButtonTypes().addAll(ok);

                Optional<ButtonType> option = alert.showAndWait();
                if (((option.get() != null) && (option.get() == ok))) {
                    alert.close();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        // File holds open and exit. Service holds Excel export, Modbus reading and report
        // generation. Settings holds the parameter dialog, the tree toggle, the display flags and
        // the settings reset. Help holds About.
        fileMenu.getItems().addAll(openFileItem, exitItem);
        serviseMenu.getItems().addAll(exportToExcel, readModbusItem, reportItem);
        settingsMenu.getItems().addAll(showParameters, showTree, openSeting, removeSettings);
        helpMenu.getItems().addAll(softVerItem);
        menuBar.getMenus().addAll(fileMenu, serviseMenu, settingsMenu, helpMenu);

        HBox toolBar = new HBox();

        // Apply writes the chosen range into the active archive, upper bound first, then rebuilds
        // the dashboard through getSorted. It does nothing when no archive is active.
        Button setTimeButton = new Button("Применить");
        setTimeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (activeArchive == null)
                    return;
                // Each bound combines a picker date with a spinner time. arcVisual fills all four
                // controls from the archive's own minimum and maximum, so they hold values once an
                // archive has been shown.
                activeArchive.setMaxDate(LocalDateTime.of(toDate.getValue(), toTime.getValue()));
                activeArchive.setMinDate(LocalDateTime.of(fromDate.getValue(), fromTime.getValue()));
                getSorted();
            }
        });

        VBox labDateBox = new VBox();
        labDateBox.getChildren().addAll(new Label("C: "), new Label("ПО: "));

        HBox fromDateTimeBox = new HBox();
        fromDateTimeBox.getChildren().addAll(fromDate, fromTime);

        HBox toDateTimeBox = new HBox();
        toDateTimeBox.getChildren().addAll(toDate, toTime);

        VBox setDateTimeBox = new VBox();
        setDateTimeBox.getChildren().addAll(fromDateTimeBox, toDateTimeBox);

        // The toolbar's open button behaves exactly like the File menu item.
        Button openarh = new Button("", ivOpen);
        openarh.setTooltip(new Tooltip("Открыть архив"));
        openarh.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                openArchive(null);
            }
        });
        toolBar.getChildren().addAll(openarh, showHide);
        toolBar.getChildren().add(new Label("  Укажите диапазон   "));
        toolBar.getChildren().addAll(labDateBox, setDateTimeBox, setTimeButton);

        VBox menuAndToolPane = new VBox();
        menuAndToolPane.getChildren().add(menuBar);
        menuAndToolPane.getChildren().add(toolBar);

        // The top of root holds the menu and toolbar, the centre receives the tab pane from
        // arcVisual, the left side holds the tree when shown, and the bottom holds the footer
        // label.
        root = new BorderPane();
        root.setTop(menuAndToolPane);
        root.setLeft(null);

        footLabel = new Label();
        VBox footBox = new VBox();
        footBox.getChildren().add(footLabel);
        root.setBottom(footBox);
        Scene scene = new Scene(root, 774, 515);

        primaryStage.setTitle("Инфо-Портал " + GP.version);
        primaryStage.getIcons().add(img);
        primaryStage.setScene(scene);
        primaryStage.show();

        // When Main.arc holds a path, that archive is parsed straight away after the window is
        // shown, without the chooser and without remembering its folder in GP.path.
        if (Main.arc != null) {
            openArchive(Main.arc);
        }
    }

    /**
     * Формирование подписи архива для дерева: дата и время считывания и имя устройства.
     *
     * @param arc заверщиннй объект всей инфомации по архиву
     * @return Строковая интерпретация архива.
     */
    private String getArcForm(Archive arc) {
        // Example: for day 5, the text FormatData.getMonth gives for the read month, a read time
        // that prints as 14:05 and the name N, the result is "(5 <month> 14:05) N". The string is
        // passed into the ArchiveMini built in arcVisual.
        StringBuffer str = new StringBuffer();
        str.append("(");
        str.append(Integer.toString(arc.getDateRead().getDayOfMonth()) + " "
                + FormatData.getMonth(arc.getDateRead().getMonthValue()));
        str.append(" " + arc.getTimeRead().toString());
        str.append(") ");
        str.append(arc.name);
        return str.toString();
    }

    /**
     * Добавление архива в приложение.
     *
     * @param arc     Объект архива.
     * @param newFlag Флаг, символизирующий о том, что это новый архив или начальный.
     */
    public void arcVisual(Archive arc, boolean newFlag) {
        // activeArchive and tpb change at once on the calling thread. Changes to the centre, title
        // and footer are posted with Platform.runLater, so they run on the FX application thread
        // in the order posted. The date and time controls are set directly here.
        try {
            activeArchive = arc;
            tpb = new TabPaneBuilder(arc, GP);

            // tabPane is the field that closeActiveArchive later clears and getSorted refreshes.
            tabPane = tpb.getTabPane();

            // The range controls show the archive's current bounds; the Apply button writes them
            // back after editing.
            fromDate.setValue(arc.getMinDate().toLocalDate());
            toDate.setValue(arc.getMaxDate().toLocalDate());
            fromTime.setTime(arc.getMinDate().toLocalTime());
            toTime.setTime(arc.getMaxDate().toLocalTime());

            Platform.runLater(() -> root.setCenter(tabPane));
            Platform.runLater(() -> appStage.setTitle("Инфо-портал - " + arc.path));
            Platform.runLater(() -> footLabel.setText("Месторождение " + Integer.toString(activeArchive.Deposit)
                    + " - Куст " + Integer.toString(activeArchive.Bush) + " - Скважина "
                    + Integer.toString(activeArchive.Bore)
                    + " - Серийный номер " + Integer.toString(activeArchive.SerialNumebr)
                    + " - " + activeArchive.getTimeRead().toString() + " "
                    + Integer.toString(activeArchive.getDateRead().getDayOfMonth()) + " "
                    + FormatData.getMonth(activeArchive.getDateRead().getMonthValue()) + " - " + activeArchive.name));

            // Only a newly read archive gets a tree leaf. Its index comes from a counter that only
            // grows (the first archive gets 0, the second 1), so indexes are never reused after a
            // leaf is deleted. activeIndex is set to it, so the leaf counts as the displayed
            // archive.
            if (newFlag) {
                ArchiveMini arcMini = new ArchiveMini(arc.name, arc.ISA, arc.Deposit, arc.Bush, arc.Bore,
                        arc.SerialNumebr, arc.softwareVersion, arc.getDateRead().toString(),
                        arc.getTimeRead().toString(),
                        arc.path, getArcForm(arc), index);
                activeIndex = index;
                index++;
                setArcInTree(arcMini);
            }
        } catch (Exception ex) {
            // Any exception while building the tabs or the leaf is reported in an error dialog
            // posted to the FX thread. Fields assigned before the failure, such as activeArchive,
            // keep their new values.
            Platform.runLater(() -> error("Ошибка при визуализации архива. \n" +
                    "Возможно поврежден файл конфигурации"));
        }
    }


    /**
     * Inserts a leaf under the path deposit, bush, bore, serial number, matching each level by its
     * integer value and creating every missing level below the first mismatch. An empty tree gets
     * a complete new chain. Otherwise the loops descend through matches; when the last child at a
     * level does not match, a new branch for the remaining levels is appended there and the method
     * returns. Example: with deposit 12, bush 3, bore 45, serial 900 present, an archive with
     * deposit 12, bush 3 and bore 46 gains a new bore node 46 under bush 3.
     */
    private void setArcInTree(ArchiveMini arcMini) {
        if (arcTree.getRoot().getChildren().size() == 0) {
            ArchiveMini amDep = new ArchiveMini();
            ArchiveMini amBush = new ArchiveMini();
            ArchiveMini amBore = new ArchiveMini();
            ArchiveMini amSM = new ArchiveMini();

            amDep.setDeposit(arcMini.getDeposit());
            amBush.setBush(arcMini.getBush());
            amBore.setBore(arcMini.getBore());
            amSM.setSerialNumebr(arcMini.getSerialNumebr());

            TreeItem<ArchiveMini> deposite = new TreeItem<>(amDep);
            TreeItem<ArchiveMini> bosh = new TreeItem<>(amBush);
            TreeItem<ArchiveMini> bore = new TreeItem<>(amBore);
            TreeItem<ArchiveMini> sm = new TreeItem<>(amSM);
            sm.getChildren().add(new TreeItem<>(arcMini));
            sm.setExpanded(true);
            bore.getChildren().add(sm);
            bore.setExpanded(true);
            bosh.getChildren().add(bore);
            bosh.setExpanded(true);
            deposite.getChildren().add(bosh);
            deposite.setExpanded(true);
            arcTree.getRoot().getChildren().add(deposite);
            return;
        }

        TreeItem<ArchiveMini> dd;
        TreeItem<ArchiveMini> bu;
        TreeItem<ArchiveMini> bo;
        TreeItem<ArchiveMini> sm;
        for (int i = 0; i < arcTree.getRoot().getChildren().size(); i++) {
            if (arcTree.getRoot().getChildren().get(i).getValue().getDeposit() == arcMini.getDeposit()) {
                dd = arcTree.getRoot().getChildren().get(i);
                for (int j = 0; j < dd.getChildren().size(); j++) {
                    if (dd.getChildren().get(j).getValue().getBush() == arcMini.getBush()) {
                        bu = dd.getChildren().get(j);
                        for (int k = 0; k < bu.getChildren().size(); k++) {
                            if (bu.getChildren().get(k).getValue().getBore() == arcMini.getBore()) {
                                bo = bu.getChildren().get(k);
                                // Within a matching bore, the leaf joins an existing serial-number
                                // node, or a new expanded serial node once the last one fails to
                                // match.
                                for (int q = 0; q < bo.getChildren().size(); q++) {
                                    if (bo.getChildren().get(q).getValue().getSerialNumebr() == arcMini.getSerialNumebr()) {
                                        sm = bo.getChildren().get(q);
                                        sm.getChildren().add(new TreeItem<>(arcMini));
                                        return;
                                    }
                                    if (bo.getChildren().size() == q + 1) {
                                        ArchiveMini amSM = new ArchiveMini();
                                        amSM.setSerialNumebr(arcMini.getSerialNumebr());
                                        sm = new TreeItem<>(amSM);
                                        sm.getChildren().add(new TreeItem<>(arcMini));
                                        sm.setExpanded(true);
                                        bo.getChildren().add(sm);
                                        return;
                                    }
                                }
                            } else if (k + 1 == bu.getChildren().size()) {
                                // The last bore child did not match, so a new bore and serial pair
                                // is created under this bush.
                                ArchiveMini amBore = new ArchiveMini();
                                ArchiveMini amSM = new ArchiveMini();
                                amBore.setBore(arcMini.getBore());
                                amSM.setSerialNumebr(arcMini.getSerialNumebr());
                                TreeItem<ArchiveMini> bore = new TreeItem<>(amBore);
                                sm = new TreeItem<>(amSM);
                                sm.getChildren().add(new TreeItem<>(arcMini));
                                sm.setExpanded(true);
                                bore.getChildren().add(sm);
                                bore.setExpanded(true);
                                bu.getChildren().add(bore);
                                return;
                            }
                        }
                    } else if (j + 1 == dd.getChildren().size()) {
                        // The last bush child did not match, so a new bush, bore and serial chain
                        // is created under this deposit.
                        ArchiveMini amBush = new ArchiveMini();
                        ArchiveMini amBore = new ArchiveMini();
                        ArchiveMini amSM = new ArchiveMini();
                        amBush.setBush(arcMini.getBush());
                        amBore.setBore(arcMini.getBore());
                        amSM.setSerialNumebr(arcMini.getSerialNumebr());
                        TreeItem<ArchiveMini> bosh = new TreeItem<>(amBush);
                        TreeItem<ArchiveMini> bore = new TreeItem<>(amBore);
                        sm = new TreeItem<>(amSM);
                        sm.getChildren().add(new TreeItem<>(arcMini));
                        sm.setExpanded(true);
                        bore.getChildren().add(sm);
                        bore.setExpanded(true);
                        bosh.getChildren().add(bore);
                        bosh.setExpanded(true);
                        dd.getChildren().add(bosh);
                        return;
                    }

                }
            } else if (i + 1 == arcTree.getRoot().getChildren().size()) {

                // The last deposit did not match, so a complete new chain is appended under the
                // root, as in the empty-tree case.
                ArchiveMini amDep = new ArchiveMini();
                ArchiveMini amBush = new ArchiveMini();
                ArchiveMini amBore = new ArchiveMini();
                ArchiveMini amSM = new ArchiveMini();

                amDep.setDeposit(arcMini.getDeposit());
                amBush.setBush(arcMini.getBush());
                amBore.setBore(arcMini.getBore());
                amSM.setSerialNumebr(arcMini.getSerialNumebr());

                TreeItem<ArchiveMini> deposite = new TreeItem<>(amDep);
                TreeItem<ArchiveMini> bosh = new TreeItem<>(amBush);
                TreeItem<ArchiveMini> bore = new TreeItem<>(amBore);
                sm = new TreeItem<>(amSM);
                sm.getChildren().add(new TreeItem<>(arcMini));
                sm.setExpanded(true);
                bore.getChildren().add(sm);
                bore.setExpanded(true);
                bosh.getChildren().add(bore);
                bosh.setExpanded(true);
                deposite.getChildren().add(bosh);
                deposite.setExpanded(true);
                arcTree.getRoot().getChildren().add(deposite);
                return;
            }
        }
    }

    /**
     * Removes the archive leaf whose ArchiveMini index equals the argument, walking every level of
     * the tree. If that leaf is the displayed archive, closeActiveArchive runs first to clear the
     * dashboard. After each leaf check, an emptied serial node is removed from its bore, and as
     * each inner loop finishes, an emptied bore, bush or deposit node is removed from its parent.
     * Because indexes come from a growing counter, at most one leaf matches.
     */
    private void deletArchive(int index) {
        TreeItem<ArchiveMini> dd;
        TreeItem<ArchiveMini> bu;
        TreeItem<ArchiveMini> bo;
        TreeItem<ArchiveMini> sm;
        for (int i = 0; i < arcTree.getRoot().getChildren().size(); i++) {
            dd = arcTree.getRoot().getChildren().get(i);
            for (int j = 0; j < dd.getChildren().size(); j++) {
                bu = dd.getChildren().get(j);
                for (int k = 0; k < bu.getChildren().size(); k++) {
                    bo = bu.getChildren().get(k);
                    for (int q = 0; q < bo.getChildren().size(); q++) {
                        sm = bo.getChildren().get(q);
                        for (int p = 0; p < sm.getChildren().size(); p++) {
                            if (sm.getChildren().get(p).getValue().getIndex() == index) {
                                if (activeIndex == index) {
                                    closeActiveArchive();
                                }
                                sm.getChildren().remove(p);
                            }
                            if (sm.getChildren().size() == 0) {
                                bo.getChildren().remove(q);
                            }
                        }
                        if (bo.getChildren().size() == 0) {
                            bu.getChildren().remove(k);
                        }
                    }
                    if (bu.getChildren().size() == 0) {
                        dd.getChildren().remove(j);
                    }
                }
                if (dd.getChildren().size() == 0) {
                    arcTree.getRoot().getChildren().remove(i);
                }
            }
        }
    }

    /**
     * Установка из панели времени указанного используемого периода.
     * Срабатывает на кнопку Применить рабочей панели.
     */
    private void getSorted() {
        // The tab pane is fetched again so it reflects the new range. Setting null first means the
        // centre property changes even when the builder returns the same pane object. Both updates
        // are queued in order on the FX thread.
        tabPane = tpb.getTabPane();
        Platform.runLater(() -> root.setCenter(null));
        Platform.runLater(() -> root.setCenter(tabPane));
    }

    /**
     * Закрытие активного дешбора с удалением всей инфмоации о ем.
     */
    private void closeActiveArchive() {
        // activeArchive is cleared at once, so menu actions that check it stop acting immediately,
        // while tabPane is set to null later on the FX thread. The check below therefore still
        // sees the old pane and clears its tabs now. activeIndex is left unchanged.
        activeArchive = null;
        Platform.runLater(() -> tabPane = null);
        Platform.runLater(() -> root.setCenter(null));
        appStage.setTitle("Инфо-Портал " + GP.version);
        footLabel.setText("");
        if (tabPane != null) {
            tabPane.getTabs().clear();
        }
    }

    /**
     * Окно с ошибкой.
     *
     * @param error Ошибка в строковом виде.
     */
    public void error(String error) {
        // Shows a blocking error alert with a single Ok button and the message as its header text;
        // arcVisual calls it through Platform.runLater so it runs on the FX thread.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Ошибка");
        alert.setHeaderText(error);
        ButtonType ok = new ButtonType("Ok");
        alert.getButtonTypes().clear();
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(img);
        alert.getButtonTypes().addAll(ok);
        alert.showAndWait();
    }

    /**
     * Чтение архива. Запускается через Меню Открыть архив
     */
    private void openArchive(String specPath) {

        // A non-null specPath opens that file directly. A null one shows an Archive chooser for
        // *.arh files, which starts in the last remembered folder or in the user home directory.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Выбор архива");
        if (GP.path == null) {
            GP.path = System.getProperty("user.home");
        }
        fileChooser.setInitialDirectory(new File(GP.path));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Archive", "*.arh"));
        File ArcFile;
        if (specPath != null) {
            ArcFile = new File(specPath);
        } else {
            try {
                ArcFile = fileChooser.showOpenDialog(appStage);
                if (ArcFile != null) {
                    // Keeps the folder of the chosen archive: "D:\arc\w12.arh" gives "D:\arc".
                    GP.path = ArcFile.getParent();
                    // GP, now holding the new folder, is written to config.Gparam, so the next
                    // launch starts the chooser there; a cancelled chooser saves nothing.
                    if (specPath == null) {
                        new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()
                                + "/InfoPortal_v3/").mkdirs();
                        try {
                            ObjectOutputStream objectOutputStream =
                                    new ObjectOutputStream(new FileOutputStream(FileSystemView.getFileSystemView()
                                            .getDefaultDirectory().getPath() + "/InfoPortal_v3/config.Gparam"));
                            objectOutputStream.writeObject(GP);
                            objectOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


            } catch (Exception ex) {
                // This runs when anything above throws. The chooser is
                // shown once more from the home directory. The result is not saved, and an
                // exception from this second dialog leaves openArchive.
                ex.printStackTrace();
                GP.path = System.getProperty("user.home");
                fileChooser.setInitialDirectory(new File(GP.path));
                ArcFile = fileChooser.showOpenDialog(appStage);
            }

        }
        // A null file, from a cancelled chooser, leaves the current archive open; otherwise the
        // current archive is closed before the new one is parsed.
        if (ArcFile != null) {
            closeActiveArchive();
            Label secondLabel = new Label("");
            ProgressBar PB = new ProgressBar();
            PB.setMinWidth(395);
            PB.setProgress(0);
            VBox secondaryLayout = new VBox();
            AnchorPane ap = new AnchorPane();
            secondaryLayout.getChildren().add(secondLabel);
            Button cancelButton = new Button();
            AnchorPane.setRightAnchor(cancelButton, 30d);
            AnchorPane.setTopAnchor(cancelButton, 10d);
            ap.getChildren().add(cancelButton);
            cancelButton.setText("Отмена");
            Scene secondScene = new Scene(secondaryLayout, 400, 80);
            Stage newWindow = new Stage();
            secondaryLayout.getChildren().addAll(PB, ap);
            newWindow.setTitle("Открытие архива");
            newWindow.setScene(secondScene);
            newWindow.initModality(Modality.WINDOW_MODAL);
            newWindow.initOwner(appStage);
            newWindow.getIcons().add(img);
            newWindow.show();
            newWindow.setOnCloseRequest(event -> event.consume());
            // The flag is true here and false in the double-click handler. Unlike that handler,
            // this path leaves activeIndex unchanged; arcVisual sets it when called with newFlag
            // true.
            final ArcParser arcParser = new ArcParser(ArcFile, PB, secondLabel, this, newWindow, true,
                    GP);
            cancelButton.setOnAction(event -> arcParser.cancel());
            arcParser.start();
        }
    }

    /**
     * Окно выбора для отображаемых данных статистики и таблиц.
     * Использует флаг вывода или доп. статистики или таблиц.
     * Применение происходить через сохранение настроечных параметров вывода диаграмм.
     *
     * @param primaryStage Главный контейнер сцены.
     */
    private void showParameters(Stage primaryStage) {
        // arr lists the names of hidden measurements: a box is checked exactly when its name is
        // not in arr. Nothing is shown until an archive is open.
        if (activeArchive == null)
            return;
        VBox layout = new VBox();
        ScrollPane scrollPane = new ScrollPane();
        Scene secondScene = new Scene(layout, 300, 400);
        // New window (Stage)
        Stage newWindow = new Stage();
        newWindow.setTitle("Выбор параметров для отображения");
        newWindow.setScene(secondScene);
        newWindow.initModality(Modality.WINDOW_MODAL);
        newWindow.initOwner(primaryStage);
        VBox vbox = new VBox();
        // The measurement list comes from the archive's configuration: Measure_size entries, each
        // named by getMeasure(i).name, with one checkbox per entry.
        ConfigFile conf = activeArchive.getConfig();
        // arr starts as the tab builder's current list, or as an empty list when the builder has
        // none. The edits below go directly into it, and pressing Закрыть does not undo them.
        arr = tpb.getShowList();

        if (arr == null) {
            arr = new ArrayList<>();
        }

        for (int i = 0; i < conf.Measure_size; i++) {
            final CheckBox check = new CheckBox(conf.getMeasure(i).name);
            // The loop selects the box after each non-matching entry and deselects it with a break
            // on the first match, so a later match still ends unchecked. With an empty arr the
            // loop never runs, hence the separate check below.
            for (int j = 0; j < arr.size(); j++) {
                if (check.getText().equals(arr.get(j))) {
                    check.setSelected(false);
                    break;
                }
                check.setSelected(true);
            }
            if (arr.size() == 0) {
                check.setSelected(true);
            }

            // Checking a box removes the first entry with its name. Unchecking appends the name
            // only if it is absent, and the empty-list case is handled apart because the search
            // loop would not run. Example: arr holds P1 and T2 is unchecked. At j 0 there is no
            // match and the size equals 1, so T2 is added; at j 1 the new entry matches and the
            // loop stops.
            check.setOnAction(event -> {
                if (check.isSelected()) {
                    for (int j = 0; j < arr.size(); j++) {
                        if (arr.get(j).equals(check.getText())) {
                            arr.remove(j);
                            return;
                        }
                    }

                } else {
                    if (arr.size() == 0) {
                        arr.add(check.getText());
                        return;
                    }
                    for (int j = 0; j < arr.size(); j++) {
                        if (arr.get(j).equals(check.getText())) {
                            break;
                        }
                        if (arr.size() == j + 1) {
                            arr.add(check.getText());
                        }
                    }
                }
            });
            vbox.getChildren().add(check);
        }
        scrollPane.setContent(vbox);
        Button ok = new Button("Ok");
        Button close = new Button("Закрыть");
        close.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                newWindow.close();
            }
        });

        // Ok applies the list to the open dashboard through tpb.show, stores it under the
        // archive's ISA value with SaveLoaderParam, and closes the window.
        ok.setOnAction(event -> {
            tpb.show(arr);
            SaveLoaderParam.saveShowParam(activeArchive.ISA, arr);
            newWindow.close();
        });

        HBox buttonPane = new HBox();
        buttonPane.setSpacing(200);
        buttonPane.getChildren().addAll(ok, close);
        layout.getChildren().addAll(
                new Label("Параметры архива"), scrollPane, buttonPane);


        newWindow.getIcons().add(img);
        newWindow.show();
    }
}
