/*
 * Builds a JavaFX window that talks to a device over a serial port. It reads the lengths of four
 * blocks and an archive header on connect, then reads the three data blocks on a background thread
 * and writes the combined result to a file the user picks. The port, speed and address are loaded
 * from a serialized SaveParam when the object is built and saved again on each connect. The
 * connect button calls connect() directly and fills the labels from the returned ReadArchive. The
 * read button starts ReaderArchive, which reads blocks 1, 2 and 3 in that order, reports progress
 * through Platform.runLater and finishes by calling endRead on the JavaFX thread. One shared
 * ReadArchive carries lengths, data and the readFlag and flagStop flags between these steps, so a
 * read needs a successful connect first.
 */
package ru.pelrelix.ModBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.converter.IntegerStringConverter;

import javax.swing.filechooser.FileSystemView;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 *
 * This class contains all GUI components for modbus-based utility.
 */
public class ModBusUI {
    /**
     * Status label. It is written through Platform.runLater both from handlers on the JavaFX
     * thread and from the reader thread.
     */
    private Label connectLabel;
    /**
     * Shows the record count of block 1, the setpoints block, as reported by connect.
     */
    private Label settingsStatsLabel;
    /**
     * Shows the record count of block 2, the measurement block.
     */
    private Label measureStats;
    /**
     * Shows the record count of block 3, the block read one record per request by loadFast.
     */
    private Label fastStats;
    /**
     * Shows the estimated read time computed in the connect handler, or the disconnected text.
     */
    private Label time;
    /**
     * Starts a read. It is hidden until a connect succeeds, and it is disabled while a read runs
     * until endRead enables it again.
     */
    private Button readButton;
    private ComboBox<String> portCombo;
    private Spinner spinner;
    private ComboBox<Integer> speedCombo;
    private Button saveButton;
    /**
     * Owner of the settings window, so that window is modal against it.
     */
    private Stage appStage;
    private Image img;
    /**
     * Built by buildParamScene. Its window owns the save dialogs and the progress window.
     */
    private Scene paramScene;
    /**
     * Replaced on every connect. The same instance is handed to ReaderArchive, which fills its
     * data blocks, and is read by endRead and the save button.
     */
    private ReadArchive arc;
    /**
     * The baud rates offered in speedCombo. A stored speed is preselected only if it is one of
     * these.
     */
    private ArrayList<Integer> speeds;
    private Button connectButton;
    /**
     * Loaded by saveInit and updated from the controls on each connect. connect() and
     * ReaderArchive read the port, speed, address, retry count and sleep from it.
     */
    private SaveParam param;
    /**
     * Decides what the connect button does. When true, the next press disconnects. When false, it
     * tries to connect.
     */
    private boolean flagConnection;
    /**
     * Block numbers sent by connect(). Index i of its loop selects block i here.
     */
    private byte[] BlockNum = new byte[]{0, 1, 2, 3};
    /**
     * These archive-info labels are created in buildParamScene, so they exist only after show()
     * has been called.
     */
    private Label Deposite;
    private Label Bore;
    private Label Bush;
    private Label Serial;
    private Label Soft;
    private Label ISA;

    /**
     * Constructor initializing the UI
     */
    public ModBusUI(Stage appStage, Image img) {
        this.appStage = appStage;
        this.img = img;

        // saveInit runs further down, before any scene exists, because buildParamScene reads param
        // to preselect the port, speed and address.
        speeds = new ArrayList<>();
        speeds.add(600);
        speeds.add(1200);
        speeds.add(2400);
        speeds.add(4800);
        speeds.add(9600);
        speeds.add(19200);
        speeds.add(28800);
        speeds.add(57600);
        // save initialization
        saveInit();
        // These controls are created once here and reused by every scene that buildParamScene
        // builds. That scene only sets their text.
        connectLabel = new Label();
        settingsStatsLabel = new Label();
        measureStats = new Label();
        fastStats = new Label();
        time = new Label();
        flagConnection = false;
        readButton = new Button("Считать");
    }

    /**
     * Displaying modal window to set the connection params.
     */
    public void show() {
        // Each call rebuilds the whole scene, so the combos, spinner and archive labels are new
        // objects after every show().
        buildParamScene();
        Scene secondScene = paramScene;
        // New window (Stage)
        Stage newWindow = new Stage();
        newWindow.setScene(secondScene);
        newWindow.setTitle("Чтение архива");
        newWindow.setScene(secondScene);
        // Modality has to be set before show(). WINDOW_MODAL blocks input to appStage while this
        // window stays open.
        newWindow.initModality(Modality.WINDOW_MODAL);
        newWindow.initOwner(appStage);
        newWindow.getIcons().add(img);
        newWindow.show();
    }

    /**
     * Adding all the components to the root
     */
    private void buildParamScene() {
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10, 10, 10, 10));
        VBox archivePane = new VBox();
        archivePane.setPadding(new Insets(10, 10, 10, 10));
        HBox depPane = new HBox();
        // Each info row is a fixed 120-pixel caption followed by a value label that starts as
        // "---" and is filled in by the connect handler.
        Deposite = new Label("---");
        Label depText = new Label("Месторождение: ");
        depText.setMinWidth(120);
        depText.setMaxWidth(120);
        depPane.getChildren().addAll(depText, Deposite);
        archivePane.getChildren().add(depPane);
        depPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox BorePane = new HBox();
        Bore = new Label("---");
        Label BoreText = new Label("Скважина: ");
        BoreText.setMinWidth(120);
        BoreText.setMaxWidth(120);
        BorePane.getChildren().addAll(BoreText, Bore);
        archivePane.getChildren().add(BorePane);
        BorePane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox BushPane = new HBox();
        Bush = new Label("---");
        Label BushText = new Label("Куст: ");
        BushText.setMinWidth(120);
        BushText.setMaxWidth(120);
        BushPane.getChildren().addAll(BushText, Bush);
        archivePane.getChildren().add(BushPane);
        BushPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox SerialPane = new HBox();
        Serial = new Label("---");
        Label SerialText = new Label("Серийный номер: ");
        SerialText.setMinWidth(120);
        SerialText.setMaxWidth(120);
        SerialPane.getChildren().addAll(SerialText, Serial);
        archivePane.getChildren().add(SerialPane);
        SerialPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox SoftPane = new HBox();
        Soft = new Label("---");
        Label SoftText = new Label("Версия ПО:");
        SoftText.setMinWidth(120);
        SoftText.setMaxWidth(120);
        SoftPane.getChildren().addAll(SoftText, Soft);
        archivePane.getChildren().add(SoftPane);
        SoftPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox ISAPane = new HBox();
        ISA = new Label("---");
        Label ISAText = new Label("ИСА: ");
        ISAText.setMinWidth(120);
        ISAText.setMaxWidth(120);
        ISAPane.getChildren().addAll(ISAText, ISA);
        ISAPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        // This button lets the user save the last archive again. It stays disabled until endRead
        // enables it after a successful read, and it is disabled again on every connect or
        // disconnect press.
        saveButton = new Button("Сохранить");
        saveButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The handler runs on the JavaFX thread, so this text change is queued and applied
                // after the handler or the dialog yields. The error texts below are queued after
                // it and therefore win.
                Platform.runLater(() -> {
                    connectLabel.setText("Архив загружен");
                });
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Сохранить архив");
                String defaultSaveName = "archive";
                fileChooser.setInitialFileName(defaultSaveName);
                fileChooser.getExtensionFilters()
                        .addAll(new FileChooser.ExtensionFilter("Архив", "*.arh"));
                try {
                    // showSaveDialog returns null when the dialog is cancelled, and then nothing
                    // is written.
                    File file = fileChooser.showSaveDialog(paramScene.getWindow());
                    if (file != null) {
                        File dir = file.getParentFile();
                        // Объявим выбранный файл как директорию для сохранения следующих файлов, чтобы их не искать.
                        fileChooser.setInitialDirectory(dir);
                        // The false flag opens the file in overwrite mode. arc.getResult() is
                        // written as text.
                        try (FileWriter writer = new FileWriter(file.getPath(), false)) {
                            writer.write(arc.getResult());
                        }
                    }

                } catch (Exception e) {
                    // Any exception from the dialog or the write ends here and only changes the
                    // status label.
                    Platform.runLater(() -> connectLabel.setText("Ошибка сохранения"));
                    Platform.runLater(() -> connectLabel.setTextFill(Color.web("#F2360E")));
                }
            }
        });

        archivePane.getChildren().add(ISAPane);
        saveButton.setDisable(true);
        archivePane.getChildren().add(saveButton);
        HBox comPortPane = new HBox();
        Label comPortLabel = new Label("COM Порт:");
        comPortLabel.setMinWidth(70);
        comPortPane.getChildren().add(comPortLabel);
        // The port list is a snapshot taken while the scene is built. A port plugged in later
        // appears only after the window is opened again.
        String[] portNames = SerialPortList.getPortNames();
        portCombo = new ComboBox<String>();
        portCombo.setMinWidth(100);
        portCombo.setMaxWidth(100);
        ArrayList<String> ports = new ArrayList<>();
        for (String port : portNames) {
            ports.add(port);
        }
        ObservableList<String> list = FXCollections.observableArrayList(ports);
        portCombo.setItems(list);
        // Selects the saved port only if it is still listed. Otherwise the combo stays empty and
        // its value is null when connect is pressed.
        for (int i = 0; i < portCombo.getItems().size(); i++) {
            if (portCombo.getItems().get(i).equals(param.getComPort())) {
                portCombo.getSelectionModel().select(i);
            }
        }
        comPortPane.getChildren().add(portCombo);
        HBox speedPane = new HBox();
        Label speedLabel = new Label("Скорость:");
        speedLabel.setMinWidth(70);
        speedPane.getChildren().add(speedLabel);
        speedCombo = new ComboBox<Integer>();
        speedCombo.setMinWidth(100);
        speedCombo.setMaxWidth(100);
        ObservableList<Integer> listSpeed = FXCollections.observableArrayList(speeds);
        speedCombo.setItems(listSpeed);
        // Preselects the saved speed among the fixed rates in speeds.
        for (int i = 0; i < speedCombo.getItems().size(); i++) {
            if (speedCombo.getItems().get(i) == param.getSpeed()) {
                speedCombo.getSelectionModel().select(i);
            }
        }
        speedPane.getChildren().add(speedCombo);
        spinner = new Spinner();
        NumberFormat format = NumberFormat.getIntegerInstance();
        // TextFormatter with UnaryOperator to restrict user input
        UnaryOperator<TextFormatter.Change> filter = c -> {
            if (c.isContentChange()) {
                // The change is kept only if NumberFormat parses the whole new text. For "12a"
                // parsing stops at index 2, which is less than 3, so the change is rejected. An
                // empty text leaves the index at 0, so the editor cannot be cleared completely.
                ParsePosition parsePosition = new ParsePosition(0);
                // NumberFormat evaluates the beginning of the text
                format.parse(c.getControlNewText(), parsePosition);
                if (parsePosition.getIndex() == 0 ||
                        parsePosition.getIndex() < c.getControlNewText().length()) {
                    // reject if parsing the complete text failed
                    return null;
                }
            }
            return c;
        };
        // The formatter starts from the saved address, as does the spinner factory on the next
        // line.
        TextFormatter<Integer> addressFormatter = new TextFormatter<Integer>(new IntegerStringConverter(),
                param.getAdress(), filter);
        // The address range is 1 to 255, and the saved address is the initial value.
        spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 255, param.getAdress()));
        spinner.setEditable(true);
        // The editor gets the formatter, so the filter applies to typing in the spinner field.
        spinner.getEditor().setTextFormatter(addressFormatter);
        HBox addresPane = new HBox();
        Label addresLabel = new Label("Адрес:");
        addresLabel.setMinWidth(70);
        addresPane.getChildren().add(addresLabel);
        spinner.setMinWidth(100);
        spinner.setMaxWidth(100);
        addresPane.getChildren().add(spinner);
        VBox paramPane = new VBox();
        connectButton = new Button("Подключить");
        connectButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Either press invalidates the archive held for saving.
                saveButton.setDisable(true);
                // Disconnect branch. connect() and the reader close the port before they return,
                // so this only re-enables the inputs, resets every label to its disconnected or
                // "---" text and hides the read button.
                if (flagConnection) {
                    connectButton.setDisable(false);
                    spinner.setDisable(false);
                    speedCombo.setDisable(false);
                    portCombo.setDisable(false);
                    time.setText("Отключено");
                    fastStats.setText("Отключено");
                    settingsStatsLabel.setText("Отключено");
                    measureStats.setText("Отключено");
                    connectButton.setText("Подключить");
                    Platform.runLater(() -> {
                        connectLabel.setText("Отключено");
                    });
                    Platform.runLater(() -> {
                        connectLabel.setTextFill(Color.web("#000000"));
                    });
                    flagConnection = false;
                    readButton.setVisible(false);
                    Deposite.setText("---");
                    Bore.setText("---");
                    Bush.setText("---");
                    Serial.setText("---");
                    Soft.setText("---");
                    ISA.setText("---");
                } else {
                    // Connect branch. The inputs are locked first so the settings cannot change
                    // while connecting. They are re-enabled only on failure or on a later
                    // disconnect.
                    connectButton.setDisable(true);
                    spinner.setDisable(true);
                    speedCombo.setDisable(true);
                    portCombo.setDisable(true);
                    // The chosen values are copied into param and saved before connect(), because
                    // connect() opens the port from param and not from the controls.
                    param.setComPort(portCombo.getValue());
                    param.setSpeed(speedCombo.getValue());
                    // The typed address is committed through the spinner, whose factory keeps it in
                    // 1..255; text it can't read, such as grouped digits, is dropped for its value.
                    try {
                        spinner.commitValue();
                    } catch (NumberFormatException ex) {
                        spinner.cancelEdit();
                    }
                    param.setAddres((Integer) spinner.getValue());
                    save();
                    // connect() runs on the JavaFX thread, so its Thread.sleep calls hold this
                    // handler. The status texts it queues run afterwards, in order, before the
                    // texts queued below.
                    arc = connect();
                    // readFlag true means that all four block-length requests and the header
                    // request succeeded.
                    if (arc.readFlag) {
                        Platform.runLater(() -> {
                            connectLabel.setText("Подключенно");
                        });

                        connectButton.setDisable(false);
                        connectButton.setText("Отключить");
                        settingsStatsLabel.setText(Integer.toString(arc.Setpoints_length));
                        measureStats.setText(Integer.toString(arc.Meterage_length));
                        fastStats.setText(Integer.toString(arc.Alogger_length));
                        // Integer division happens before the 1.8 factor. For 1000 measurement and
                        // 50 fast records: 1050/10 = 105, then 105*1.8 = 189 seconds.
                        int sum = (int) (((arc.Meterage_length + arc.Alogger_length) / 10) * 1.8);
                        // With sum = 189 this gives H = 0, Sec = 189 % 60 = 9 and Min = 189/60 =
                        // 3, so the label shows 00:03:09.
                        int H = sum / 60 / 60;//часы
                        int Sec = sum % 60;//секунды
                        int Min = (sum - (H * 3600)) / 60;//минуты
                        StringBuilder ss1 = new StringBuilder();
                        ss1.append(String.format("%02d", H));
                        ss1.append(":");
                        ss1.append(String.format("%02d", Min));
                        ss1.append(":");
                        ss1.append(String.format("%02d", Sec));
                        Platform.runLater(() -> {
                            connectLabel.setTextFill(Color.web("#31EA1B"));
                        });
                        time.setText(ss1.toString());
                        readButton.setVisible(true);
                        // These header fields are filled by arc.setArcHead in connect().
                        Deposite.setText(arc.Deposit);
                        Bore.setText(arc.Bore);
                        Bush.setText(arc.Bush);
                        Serial.setText(arc.SerialNumebr);
                        Soft.setText(arc.softwareVersion);
                        ISA.setText(arc.ISA);
                        // The button now reads as disconnect, and the next press takes the branch
                        // above.
                        flagConnection = true;

                    } else {
                        // On failure the inputs are unlocked so the user can change the port,
                        // speed or address and try again. The connection flag stays false.
                        connectButton.setDisable(false);
                        spinner.setDisable(false);
                        speedCombo.setDisable(false);
                        portCombo.setDisable(false);
                        Platform.runLater(() -> {
                            connectLabel.setText("Ошибка");
                        });
                        Platform.runLater(() -> {
                            connectLabel.setTextFill(Color.web("#F2360E"));
                        });
                        flagConnection = false;
                    }
                }
            }
        });
        paramPane.setPadding(new Insets(10, 10, 10, 10));
        paramPane.getChildren().addAll(comPortPane, speedPane, addresPane, connectButton);
        root.setLeft(paramPane);
        VBox devicePane = new VBox();
        HBox conditionPane = new HBox();
        // Every status label starts with the disconnected text until a connect changes it.
        connectLabel.setText("Отключено");
        Label connectTextLabel = new Label("Состояние:");
        connectTextLabel.setMinWidth(150);
        connectTextLabel.setMaxWidth(150);
        conditionPane.getChildren().addAll(connectTextLabel, connectLabel);
        conditionPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox settingStatsPane = new HBox();
        settingsStatsLabel.setText("Отключено");
        settingsStatsLabel.setAlignment(Pos.CENTER);
        Label settingStatsTextLabel = new Label("Количество записей \nв блоке уставок:");
        settingStatsTextLabel.setMinWidth(150);
        settingStatsTextLabel.setMaxWidth(150);
        settingStatsPane.getChildren().addAll(settingStatsTextLabel, settingsStatsLabel);
        settingStatsPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox measurePane = new HBox();
        measureStats.setText("Отключено");
        Label measureTextLabel = new Label("Количество записей \nв блоке измерений:");
        measureTextLabel.setMinWidth(150);
        measureTextLabel.setMaxWidth(150);
        measurePane.getChildren().addAll(measureTextLabel, measureStats);
        measurePane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox fastPane = new HBox();
        fastStats.setText("Отключено");
        Label fastTextLabel = new Label("Количество записей \nв блоке измерений при \nаварийных отключениях:");
        fastTextLabel.setMinWidth(150);
        fastTextLabel.setMaxWidth(150);
        fastPane.getChildren().addAll(fastTextLabel, fastStats);
        fastPane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        HBox timePane = new HBox();
        time.setText("Отключено");
        Label timeTextLabel = new Label("Приблезительное время \nсчтывания:");
        timeTextLabel.setMinWidth(150);
        timeTextLabel.setMaxWidth(150);
        timePane.getChildren().addAll(timeTextLabel, time);
        timePane.setStyle("-fx-border-width: 1px 1px 1px 1px; -fx-border-color: grey");
        // save a link to this element
        ModBusUI bm = this;
        readButton.setVisible(false);
        readButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Disabled so that a second read cannot start while this one runs. endRead enables
                // it again.
                readButton.setDisable(true);
                // Clears a cancel left over from an earlier read. Otherwise the reader loops would
                // stop at their first check.
                arc.flagStop = false;
                VBox root = new VBox();
                ProgressBar pb = new ProgressBar();
                pb.setMaxWidth(290);
                pb.setMinWidth(290);
                Label text1 = new Label();
                Label text2 = new Label();
                Button cancel = new Button("Отмена");
                text1.setMaxWidth(290);
                text1.setMinWidth(290);
                text2.setMaxWidth(290);
                text2.setMinWidth(290);
                root.getChildren().addAll(text1, text2, pb, cancel);
                Scene secondScene = new Scene(root, 300, 100);
                Stage newWindow = new Stage();
                newWindow.setTitle("Считывание");
                newWindow.setScene(secondScene);
                newWindow.initModality(Modality.WINDOW_MODAL);
                // The progress window is modal against the settings window and not against the
                // main stage.
                newWindow.initOwner(paramScene.getWindow());
                // The reader gets the progress bar and both labels to update, and this stage so
                // that endRead can close it.
                ReaderArchive reader = new ReaderArchive(bm, newWindow, arc, pb, param, text1, text2);
                cancel.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Only sets arc.flagStop. The reader sees it at its next check, after the
                        // current sleep and response.
                        reader.stopRead();
                    }
                });
                // The thread starts before the window is shown. Its updates all go through
                // runLater, so they are applied only after this handler returns.
                reader.start();
                newWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        // Consuming the close request keeps the window open. It closes only
                        // through endRead, once the reader has finished.
                        event.consume();//отмена закрытия
                    }
                });
                newWindow.show();
            }
        });
        devicePane.setPadding(new Insets(10, 10, 10, 10));
        devicePane.getChildren().addAll(conditionPane, settingStatsPane, measurePane, fastPane, timePane, readButton);
        root.setCenter(devicePane);
        root.setRight(archivePane);
        paramScene = new Scene(root, 800, 300);
    }

    /**
     * Finish the communication session
     */
    public void endRead(Stage stage) {
        // Called through runLater from the reader thread, so it runs on the JavaFX thread and can
        // touch the controls.
        stage.close();
        readButton.setDisable(false);
        // Cancellation is checked first, so a cancelled read shows the cancel status even if
        // readFlag is also false. The connection state is left unchanged.
        if (arc.flagStop) {
            Platform.runLater(() -> {
                connectLabel.setText("Отменено");
            });
            Platform.runLater(() -> {
                connectLabel.setTextFill(Color.web("#000000"));
            });

        } else {
            // A failed read puts the UI back into the disconnected state, like the disconnect
            // branch. The archive-info labels keep their values.
            if (!arc.readFlag) {
                connectButton.setDisable(false);
                spinner.setDisable(false);
                speedCombo.setDisable(false);
                portCombo.setDisable(false);
                time.setText("Отключено");
                fastStats.setText("Отключено");
                settingsStatsLabel.setText("Отключено");
                measureStats.setText("Отключено");
                connectButton.setText("Подключить");
                flagConnection = false;
                readButton.setVisible(false);
                Platform.runLater(() -> {
                    connectLabel.setText("Ошибка");
                });
                Platform.runLater(() -> {
                    connectLabel.setTextFill(Color.web("#F2360E"));
                });
                flagConnection = false;
            } else {
                if (arc.readFlag) {
                    Platform.runLater(() -> {
                        connectLabel.setText("Архив загружен");
                    });
                    // After a successful read the save dialog opens at once, with the same steps
                    // as the save button handler.
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Сохранить архив");
                    String defaultSaveName = "archive";
                    fileChooser.setInitialFileName(defaultSaveName);
                    fileChooser.getExtensionFilters()
                            .addAll(new FileChooser.ExtensionFilter("Архив", "*.arh"));
                    try {
                        File file = fileChooser.showSaveDialog(paramScene.getWindow());
                        if (file != null) {
                            File dir = file.getParentFile();
                            // Объявим выбранный файл как директорию для сохранения следующих файлов, чтобы их не искать.
                            fileChooser.setInitialDirectory(dir);
                            try (FileWriter writer = new FileWriter(file.getPath(), false)) {
                                writer.write(arc.getResult());
                            }
                        }

                    } catch (Exception e) {
                        Platform.runLater(() -> connectLabel.setText("Ошибка сохранения"));
                        Platform.runLater(() -> connectLabel.setTextFill(Color.web("#F2360E")));
                    }
                    System.out.println();
                    // Enables the save button for further copies of this archive.
                    saveButton.setDisable(false);
                }
            }
        }
    }

    /**
     * Starts communication session
     *
     * @return ReadArchive instance with session result
     */
    private ReadArchive connect() {
        // The port stays null until its constructor runs. The catch block below closes it.
        SerialPort serialPort = null;
        // A new ReadArchive is made for every connect, so lengths and data from an earlier session
        // are not carried over.
        ReadArchive arc = new ReadArchive();
        // This handler runs on the JavaFX thread, so these status texts are queued until the
        // connect handler returns.
        Platform.runLater(() -> {
            connectLabel.setText("Подключение...");
        });


        try {
            serialPort = new SerialPort(param.getComPort());
            serialPort.openPort();
            serialPort.setParams(param.getSpeed(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

            // Requests the length and size of blocks 0 to 3. A failure on any block ends the
            // session with readFlag false.
            for (int i = 0; i < 4; i++) {
                int[] d = new int[2];
                Platform.runLater(() -> {
                    connectLabel.setText("Считывание информации о блоках");
                });
                // Each block is tried up to getCountRCR() times, waiting getSleep() ms between the
                // request and reading the reply. The first good reply stops the retries.
                for (int j = 0; j < param.getCountRCR(); j++) {
                    serialPort.writeBytes(Request32.Request((byte) param.getAdress(), BlockNum[i]));
                    Thread.sleep(param.getSleep());
                    d = Request32.Responce(serialPort.readBytes());
                    // Request32.Responce marks a bad reply with -10. A value of -10 in either slot
                    // counts as a failed attempt.
                    if (d[0] != -10 && d[1] != -10) {
                        arc.readFlag = true;
                        break;
                    } else {
                        arc.readFlag = false;
                    }
                }
                // The loop index picks the target. Block 0 fills the header fields, block 1 the
                // setpoints, block 2 the measurements and block 3 the Alogger fields. In each
                // pair, d[0] is the length and d[1] the size.
                if (arc.readFlag) {
                    switch (i) {
                        case 0:
                            arc.Headline_length = d[0];
                            arc.Headline_size = d[1];
                            break;
                        case 1:
                            arc.Setpoints_length = d[0];
                            arc.Setpoints_size = d[1];
                            break;
                        case 2:
                            arc.Meterage_length = d[0];
                            arc.Meterage_size = d[1];
                            break;
                        case 3:
                            arc.Alogger_length = d[0];
                            arc.Alogger_size = d[1];
                    }
                } else {
                    // The port is closed before returning, so a later attempt can open it again.
                    serialPort.closePort();
                    return arc;
                }
            }
            // read header
            byte[] Aindex = new byte[]{0, 0, 0};
            // The header is one record read from block 0 at address 0, so the size bytes are {0,
            // 0, 1}.
            byte[] size = new byte[]{0, 0, 1};
            Platform.runLater(() -> {
                connectLabel.setText("Считывания заголовка");
            });
            for (int i = 0; i < param.getCountRCR(); i++) {
                serialPort.writeBytes(Request34.Request((byte) param.getAdress(), ((byte) 0), Aindex, size));
                Thread.sleep(param.getSleep());
                // With true, Responce returns the header data. A null header means the attempt
                // failed.
                arc.setArcHead(Request34.Responce(serialPort.readBytes(), true));
                if (arc.getArcHead() != null) {
                    arc.readFlag = true;
                    break;
                } else {
                    arc.readFlag = false;
                }
            }
            // The port is closed after the header read, whether or not it succeeded. The reader
            // thread opens it again for each block.
            serialPort.closePort();
            if (!arc.readFlag) {
                return arc;
            }
        } catch (Exception ex) {
            // Any exception while opening, configuring or talking to the port ends up here. It
            // sets readFlag false and returns the partly filled arc.
            Platform.runLater(() -> {
                connectLabel.setText("Ошибка подключения");
            });
            try {
                serialPort.closePort();
            } catch (SerialPortException ec) {
            }

            arc.readFlag = false;
            return arc;
        }
        return arc;
    }

    /**
     * Initialization of stored params
     */
    private void saveInit() {
        // Reads the serialized SaveParam from a fixed file under the default directory reported by
        // FileSystemView.
        try (ObjectInputStream objectInputStream =
                    new ObjectInputStream(new FileInputStream(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/save.mbParam"))) {
            // The cast needs the stored object to be a SaveParam. Otherwise the catch below
            // replaces it with defaults.
            param = (SaveParam) objectInputStream.readObject();

        } catch (Exception ex) {
            ex.printStackTrace();
            //файл не найден или другая ошибка
            //информация не загружена , зачение по умолчанию
            param = new SaveParam();
        }
    }

    /**
     * Saving params
     */
    private void save() {
        // Writes param to the same file that saveInit reads, after creating its folder.
        try {
            //создание пути если его нету
            File path = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/");
            // mkdirs creates the missing parent folders. If the folder already exists, it does
            // nothing.
            path.mkdirs();
            try (ObjectOutputStream objectOutputStream =
                    new ObjectOutputStream(new FileOutputStream(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/save.mbParam"))) {
                // Any failure while writing is swallowed, so connect() goes on with the in-memory
                // param.
                objectOutputStream.writeObject(param);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Class for reading archive
     */

    class ReaderArchive extends Thread {
        /**
         * The same ReadArchive that the UI holds. This thread writes dataBlock1 to dataBlock3 and
         * readFlag into it and reads flagStop from it.
         */
        private ReadArchive arc;
        private ProgressBar progressBar;
        private SaveParam param;
        private Stage stage;
        /**
         * loadMeasure divides the length by this value, steps the index by it and requests this
         * many records at a time.
         */
        private int count = 10;//кол-во записей для чтения
        /**
         * Progress text label in the read window. It is updated only through printText and run.
         */
        private Label lab;
        /**
         * Remaining-time label in the read window, written by printTime.
         */
        private Label timeLab;
        private ModBusUI mb;

        /**
         * Called from the cancel button on the JavaFX thread. The loads poll flagStop between
         * requests and return false when they see it.
         */
        public void stopRead() {
            arc.flagStop = true;
        }

        /**
         * The stage is kept only so that endRead can close it.
         */
        public ReaderArchive(ModBusUI bm, Stage stage, ReadArchive arc, ProgressBar ps, SaveParam param, Label lab, Label time) {
            this.arc = arc;
            mb = bm;
            this.stage = stage;
            this.lab = lab;
            this.timeLab = time;
            this.param = param;
            progressBar = ps;
        }

        /**
         * Reads blocks 1, 2 and 3 in turn, with each load opening and closing the port itself. The
         * progress bar is split into 0–20%, 20–80% and 80–100% for the three loads.
         */
        public void run() {
            // Runs on this worker thread, so every UI change is posted with runLater.
            Platform.runLater(() -> {
                lab.setText("Чтения блока измерений");
            });
            //чтение блока уставок
            boolean flag = loadSettings();
            // If loading stops early, the later blocks are skipped and endRead decides from
            // arc.flagStop and arc.readFlag what to show.
            if (!flag) {
                Platform.runLater(() -> {
                    mb.endRead(stage);
                });
                return;
            }
            //чтение блока изменения
            flag = loadMeasure();
            if (!flag) {
                Platform.runLater(() -> {
                    mb.endRead(stage);
                });
                return;
            }
            //чтение блока авариий
            flag = loadFast();
            // endRead is reached here whatever loadFast returned. It judges the outcome from
            // arc.readFlag and arc.flagStop.
            Platform.runLater(() -> {
                mb.endRead(stage);
            });
        }

        /**
         * Reads the whole setpoints block, block 1, in one request from address 0, with the record
         * count taken from arc.Setpoints_length.
         */
        private boolean loadSettings() {
            // The wait after each request starts at 2000 ms and grows by 100 ms after each failed
            // attempt.
            int sleep = 2000;
            StringBuilder str2 = new StringBuilder(); // переменная для сохранения полученных данных с терминала
            SerialPort serialPort = new SerialPort(param.getComPort()); // создаем переменную SerialPort
            try {
                serialPort.openPort();//открываем СОМ порт
                serialPort.setParams(param.getSpeed(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);//настройка параметров
                int reg[] = new int[]{0, 0, 0};
                byte[] Aindex = new byte[3];
                Aindex[0] = (byte) reg[0];
                Aindex[1] = (byte) reg[1];
                Aindex[2] = (byte) reg[2];
                // The length is turned into big-endian size bytes through hex text. For 300, the
                // text is "00012C", len is 6 and data is {0x00, 0x01, 0x2C}. The trailing newline
                // is skipped by len - 1.
                String ss = String.format("%06X\n", arc.Setpoints_length);
                int len = ss.length() - 1;
                byte[] data = new byte[len / 2];
                for (int i = 0; i < len; i += 2) {
                    data[i / 2] = (byte) ((Character.digit(ss.charAt(i), 16) << 4)
                            + Character.digit(ss.charAt(i + 1), 16));
                }
                byte[] size = data;
                // Up to getCountRCR() attempts. flagStop is checked after each attempt, and a good
                // reply stops the loop.
                for (int k = 0; k < param.getCountRCR(); k++) {
                    byte[] request = Request34.Request((byte) param.getAdress(), (byte) 1, Aindex, size);
                    serialPort.writeBytes(request);//запрос на чтение записи
                    Thread.sleep(sleep);//ПОДОБРАТЬ ЗНАЧЕНИЕ
                    String str = Request34.Responce(serialPort.readBytes(), false);
                    if (str != null) {
                        arc.readFlag = true;
                        str2.append(str);
                    } else {
                        arc.readFlag = false;
                        sleep += 100;
                        System.out.println("Ошибка при чтении. Увеличение времени ожидания данных на порте");
                        System.out.println("Время задержки составляет : " + sleep + " мс");
                    }
                    if (arc.flagStop) {
                        serialPort.closePort();
                        return false;
                    }
                    if (arc.readFlag) {
                        break;
                    }
                }
                if (!arc.readFlag) {
                    serialPort.closePort();
                    return false;
                }
                // Finishing block 1 moves the bar to 20%.
                setProgressBar(1, 100);
                serialPort.closePort();//закрываем порт
            } catch (Exception e) {
                arc.readFlag = false;
                try {
                    serialPort.closePort();
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
                return false;
            }
            // dataBlock1 is set only after a successful read.
            arc.dataBlock1 = str2.toString();
            return true;
        }

        /**
         * Reads the measurement block, block 2, in chunks of count records, then reads the
         * remainder. The 24-bit start address of each chunk is kept in reg, with reg[0] as the
         * high byte.
         */
        private boolean loadMeasure() {
            // The sleep starts at 1700 ms. The extra 100 ms added after each failed attempt stays
            // in place for all later chunks.
            int sleep = 1700;
            StringBuilder str2 = new StringBuilder(); // переменная для сохранения полученных данных с терминала
            String mes = "Чтение блока измерений : ";
            String COMPort = param.getComPort();
            int Speed = param.getSpeed();
            byte Address = (byte) param.getAdress();
            SerialPort serialPort = new SerialPort(COMPort); // создаем переменную SerialPort
            try {
                serialPort.openPort();//открываем СОМ порт
                serialPort.setParams(Speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);//настройка параметров
                int reg[] = new int[]{0, 0, 0};
                // Number of full chunks. For 1234 records and a count of 10, that is 123.
                int countRead = arc.Meterage_length / count;
                // Shows the first estimate. With 123 chunks at 1700 ms, that is 209 s plus 2,
                // which displays as 00:03:31.
                printTime(countRead, sleep, 2);
                for (int j = 0; j < countRead; j++) {
                    if (arc.flagStop) {
                        serialPort.closePort();
                        return false;
                    }
                    //чтение по count записей
                    byte[] Aindex = new byte[]{(byte) reg[0], (byte) reg[1], (byte) reg[2]};//адрес чтения
                    // Only the low size byte is used, so a chunk is at most 255 records.
                    byte[] size = new byte[]{0, 0, (byte) count};//размер чтения
                    // Up to getCountRCR() attempts for this chunk, checking for a cancel before
                    // each one. A good reply is appended and ends the retries.
                    for (int k = 0; k < param.getCountRCR(); k++) {
                        if (arc.flagStop) {
                            serialPort.closePort();
                            return false;
                        }
                        byte[] request = Request34.Request(Address, (byte) 2, Aindex, size);
                        serialPort.writeBytes(request);//запрос на чтение записи
                        Thread.sleep(sleep);//ПОДОБРАТЬ ЗНАЧЕНИЕ
                        String str = Request34.Responce(serialPort.readBytes(), false);
                        if (str != null) {
                            arc.readFlag = true;
                            str2.append(str);
                            break;
                        } else {
                            arc.readFlag = false;
                            sleep += 100;
                            System.out.println("Ошибка при чтении. Увеличение времени ожидания данных на порте");
                            System.out.println("Время задержки составляет : " + sleep + " мс");
                            System.out.println("Повтор " + k + " из " + param.getCountRCR());
                        }
                    }
                    // If every attempt for a chunk fails, the whole block fails and nothing is
                    // stored in dataBlock2.
                    if (!arc.readFlag) {
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return false;
                    }
                    //Увеличение количества записи
                    reg[2] += count;
                    // Carry into the higher address bytes. At reg[2] = 250, adding 10 gives 260,
                    // so reg[2] becomes 4 and reg[1] goes up by 1.
                    if (reg[2] >= 256) {
                        reg[2] -= 256;
                        reg[1]++;
                    }
                    if (reg[1] >= 256) {
                        reg[1] = 0;
                        reg[0]++;
                    }
                    // Once the address has passed 0xFFFFFF, reading stops. What was collected so
                    // far is stored and treated as success.
                    if (reg[0] >= 256) {
                        arc.dataBlock2 = str2.toString();
                        serialPort.closePort();//закрываем порт
                        System.out.println("Порт закрыт");
                        return true;

                    }
                    printTime(countRead - j - 1, sleep, 2);
                    // Chunk j is done here, and countRead is positive inside the loop, so the
                    // percentage never divides by zero.
                    printText(mes, ((double) (j + 1) / (double) countRead) * 100);
                    setProgressBar(2, ((double) (j + 1) / (double) countRead) * 100);
                }
                //дочитываем остаток если он есть
                countRead = arc.Meterage_length % count;
                // The remainder is read at the address after the last full chunk. For 1234 records
                // that is 4 records at 1230, so Aindex is {0, 4, 206}.
                byte[] Aindex = new byte[]{(byte) reg[0], (byte) reg[1], (byte) reg[2]};//адрес чтения
                byte[] size = new byte[]{0, 0, (byte) countRead};//размер чтения
                // With no remainder, no extra request is sent and the block is complete.
                if (countRead != 0) {
                    for (int k = 0; k < param.getCountRCR(); k++) {
                        if (arc.flagStop) {
                            serialPort.closePort();
                            return false;
                        }
                        serialPort.writeBytes(Request34.Request(Address, (byte) 2, Aindex, size));//запрос на чтение записи
                        Thread.sleep(sleep);//ПОДОБРАТЬ ЗНАЧЕНИЕ
                        String str = Request34.Responce(serialPort.readBytes(), false);
                        if (str != null) {
                            arc.readFlag = true;
                            str2.append(str);
                        } else {
                            arc.readFlag = false;
                        }
                        if (arc.readFlag) {
                            break;
                        }
                    }
                    // A failed remainder fails the block, even though all the full chunks have
                    // been read.
                    if (!arc.readFlag) {
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return false;
                    }
                }
                // Sets the text to 100% and stores the block. The progress bar was already set by
                // the last full chunk.
                printText(mes, 100);
                arc.dataBlock2 = str2.toString();
                serialPort.closePort();//закрываем порт
                return true;
            } catch (Exception ex) {
                arc.readFlag = false;
                try {
                    serialPort.closePort();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        /**
         *
         * Get fast data
         */
        public boolean loadFast(){
            // Reads block 3 one record per request, stepping the 24-bit address by 1, with a wait
            // that starts at 200 ms.
            String mes="Чтение блока аварий";
            int sleep = 200;
            StringBuilder str2 = new StringBuilder(); // переменная для сохранения полученных данных с терминала
            String COMPort = param.getComPort();
            int Speed = param.getSpeed();
            byte Address = (byte) param.getAdress();
            SerialPort serialPort = new SerialPort(COMPort); // создаем переменную SerialPort
            try{
                serialPort.openPort();//открываем СОМ порт
                serialPort.setParams(Speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);//настройка параметров
                int reg[] = new int[]{0, 0, 0};
                // One request per record. With a length of 0 the loop is skipped and dataBlock3 is
                // stored empty.
                int countRead = arc.Alogger_length;
                printTime(countRead,sleep,2);
                for (int j = 0; j <countRead; j++) {
                    if (arc.flagStop) {
                        serialPort.closePort();
                        return false;
                    }
                    byte[] Aindex = new byte[]{(byte) reg[0], (byte) reg[1], (byte) reg[2]};//адрес чтения
                    byte[] size = new byte[]{0, 0, 1};//размер чтения
                    // Each record gets up to getCountRCR() attempts, checking for a cancel before
                    // each one. Each failure adds 100 ms to the wait for all later records.
                    for (int k = 0; k < param.getCountRCR(); k++) {
                        if (arc.flagStop) {
                            serialPort.closePort();
                            return false;
                        }
                        byte[] request = Request34.Request( Address, (byte) 3, Aindex, size);
                        serialPort.writeBytes(request);//запрос на чтение записи
                        Thread.sleep(sleep);//ПОДОБРАТЬ ЗНАЧЕНИЕ
                        String str = Request34.Responce(serialPort.readBytes(), false);
                        if (str != null) {
                            arc.readFlag = true;
                            str2.append(str);
                            break;
                        } else {
                            arc.readFlag = false;
                            sleep += 100;
                            System.out.println("Ошибка при чтении. Увеличение времени ожидания данных на порте");
                            System.out.println("Время задержки составляет : " + sleep + " мс");
                        }
                    }
                    // If every attempt for a record fails, the whole block is abandoned without
                    // storing dataBlock3.
                    if (!arc.readFlag) {
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return false;
                    }
                    //Увеличение количества записи
                    reg[2]++;
                    // Carry on a single-step address. After 255 in the low byte, the next address
                    // is {reg[0], reg[1]+1, 0}.
                    if (reg[2] >= 256) {
                        reg[2] = 0;
                        reg[1]++;
                    }
                    if (reg[1] >= 256) {
                        reg[1] = 0;
                        reg[0]++;
                    }
                    // Past the 24-bit range, the records read so far are stored and the load
                    // reports success.
                    if (reg[0] >= 256) {
                        arc.dataBlock3 = str2.toString();
                        serialPort.closePort();//закрываем порт
                        System.out.println("Порт закрыт");
                        return true;

                    }
                    printTime(countRead-j-1,sleep,2);
                    // countRead is at least 1 inside the loop, so this ratio is well defined.
                    // After record 1 of 4, it shows 25.00%.
                    printText(mes, ((double) (j + 1) / (double) countRead) * 100);
                    setProgressBar(3, ((double) (j + 1) / (double) countRead) * 100);
                }
                printText(mes, 100);
                arc.dataBlock3 = str2.toString();
                serialPort.closePort();//закрываем порт
                return true;
            } catch (Exception ex) {
                arc.readFlag = false;
                try {
                    serialPort.closePort();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        /**
         * Formats the percentage with two decimals in the default locale. The text is set on the
         * JavaFX thread because this runs on the reader thread.
         */
        private void printText(String str, double Mess){
            Platform.runLater(() -> {
                lab.setText(str+" " + String.format("%.2f",(Mess))+"%");
            });
        }
        /**
         * Maps a block's own percentage onto its share of the bar. For part 2 at 50, the bar is
         * 0.2 + 0.5*0.6 = 0.5. A part other than 1 to 3 leaves the bar unchanged.
         */
        private void setProgressBar(int part, double procent){
            if(part==1)
                Platform.runLater(() -> {progressBar.setProgress((procent/100)*0.2);});
            else if(part==2) {
                Platform.runLater(() -> {progressBar.setProgress(0.2+(procent/100)*0.6);});
            }
            else if(part==3)
            {
                Platform.runLater(() -> {progressBar.setProgress(0.8+(procent/100)*0.2);});
            }

        }

        /**
         * Estimates the remaining seconds as count*time/1000, using integer division before the
         * double, plus blockT.
         */
        private void printTime( int count , int time , int blockT){
            // For 100 requests at 1700 ms, this gives 170000/1000 = 170. Adding the 2 passed in
            // gives 172 s.
            double sumq =(count*time)/1000;
            int sum =(int)sumq+blockT;
            // With 172 s this gives H = 0, Sec = 172 % 60 = 52 and Min = 172/60 = 2, so the label
            // shows 00:02:52.
            int H = sum/60/60;//часы
            int Sec= sum%60;//секунды
            int Min  =(sum-(H*3600))/60;//минуты
            StringBuilder ss1= new StringBuilder();
            ss1.append(String.format("%02d",H));
            ss1.append(":");
            ss1.append(String.format("%02d", Min));
            ss1.append(":");
            ss1.append(String.format("%02d",Sec));
            Platform.runLater(() -> {
                timeLab.setText("Осталось: "+ss1.toString());
            });
        }
    }

}
