/*
 * Runs a JavaFX window that reads an archive from a device over a serial port and saves it to a
 * file. The user picks a port, a speed and a device address, and connect() asks the device for the
 * length and size of four blocks and for a header. A ReaderArchive thread then downloads the
 * setpoint, measurement and alarm blocks into a shared ReadArchive, and endRead, run on the FX
 * thread, reports the outcome and writes arc.getResult() to an .arh file. The FX thread and the
 * worker share that ReadArchive: the cancel button sets flagStop, and the worker sets readFlag and
 * the dataBlock fields that endRead reads. connect(), loadSettings, loadMeasure and loadFast each
 * open the port and close it again, and port, speed and address are saved through a serialized
 * SaveParam.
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
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

import javax.swing.filechooser.FileSystemView;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Controller whose fields are injected from FXML; param and speeds are filled in the constructor,
 * so they are ready when FXML calls initialize afterwards.
 */
public class ModbusController {

    /**
     * The first four labels show record counts and the estimated read time; the last six show
     * identity strings taken from the ReadArchive after a successful connect.
     */
    @FXML Label connectLabel,settingsStatsLabel,measureStats,fastStats,time,Deposite,Bore,Bush,Serial,Soft,ISA;
    @FXML ComboBox<String> portCombo;
    @FXML ComboBox<Integer> speedCombo;
    @FXML Button connectButton,readButton,saveButton;
    /**
     * Holds the device address; its factory and text formatter are set in initialize, and its
     * value is read as an Integer.
     */
    @FXML Spinner spinner;

    private Scene appStage;  //Ссылка на главную сцену прилоежния
    private Image img;  //Значок программы
    /**
     * Replaced by a fresh ReadArchive on every connect; the reader thread and endRead work on that
     * same instance.
     */
    private ReadArchive arc;
    private ArrayList<Integer> speeds; //Список скоростей
    private SaveParam param;   //Набор сохроняемых элементов

    /**
     * Chooses which branch the connect button runs: true means the next click only resets the UI
     * to the disconnected state.
     */
    private boolean flagConnection;  // Флаг подключения к контроллеру
    /**
     * Block numbers 0..3 sent in turn with Request32; the index into this array also picks which
     * length and size fields of arc are filled.
     */
    private byte BlockNum[] = {0,1,2,3}; //байты запроса согласно протоколу


    /**
     * Fills the combo boxes, restores the saved selections, sets up address input, and binds the
     * read, save and connect buttons.
     */
    @FXML
    private void initialize(){
        saveButton.setDisable(true);
        // Deferred with runLater, so the read button stays hidden until a connect succeeds and
        // makes it visible.
        Platform.runLater(()->readButton.setVisible(false));
        String[] portNames = SerialPortList.getPortNames();
        ArrayList<String> ports = new ArrayList<String>();
        for(String port : portNames)
            ports.add(port);

        ObservableList<String> list = FXCollections.observableArrayList(ports);
        portCombo.setItems(list);

        // Selects the saved port only if it is still in the system's port list; otherwise nothing
        // is selected and portCombo.getValue() stays null.
        for(int i = 0; i<portCombo.getItems().size();i++){
            if(portCombo.getItems().get(i).equals(param.getComPort()))
                portCombo.getSelectionModel().select(i);
        }

        ObservableList<Integer> listSpeed = FXCollections.observableArrayList(speeds);
        speedCombo.setItems(listSpeed);

        // Selects the saved speed if it is one of the eight listed rates.
        for(int i = 0; i<speedCombo.getItems().size();i++){
            if(speedCombo.getItems().get(i)==param.getSpeed())
                speedCombo.getSelectionModel().select(i);
        }

        NumberFormat format = NumberFormat.getIntegerInstance();
        // Rejects any edit whose whole new text does not parse as an integer; returning null drops
        // the change and leaves the old text in place.
        UnaryOperator<TextFormatter.Change> filter = c -> {
            if (c.isContentChange())
            {
                ParsePosition parsePosition = new ParsePosition( 0 );
                format.parse( c.getControlNewText(), parsePosition );
                // Index 0 means nothing parsed, including empty text, so the editor can never be
                // cleared; for "12a" parsing stops at index 2, which is less than 3, so the change
                // is rejected.
                if ( parsePosition.getIndex() == 0 || parsePosition.getIndex() < c.getControlNewText().length() )
                    return null;
            }
            return c;
        };

        // The formatter starts at the saved address and converts the editor text to Integer
        // through the filter above.
        TextFormatter<Integer> addressFormatter = new TextFormatter<>(new IntegerStringConverter(),param.getAdress(), filter);

        // Keeps the address within 1..255, starting from the saved value.
        spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 255,param.getAdress()));
        spinner.setEditable(true);



        // Inside the anonymous handlers below, this means the handler, so the controller reference
        // is kept here to create the inner ReaderArchive.
        ModbusController bm = this;
        spinner.getEditor().setTextFormatter(addressFormatter);

        readButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                // Cleared before every read, because a cancel during the last read left it true
                // and the load methods would stop at once.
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
                root.getChildren().addAll(text1,text2,pb,cancel);
                Scene secondScene = new Scene(root, 300, 100);
                Stage newWindow = new Stage();
                newWindow.getIcons().add(img);
                newWindow.setTitle("Считывание");
                newWindow.setScene(secondScene);
                // Window-modal to the main window, so the main controls can't be used while the
                // download runs.
                newWindow.initModality(Modality.WINDOW_MODAL);
                newWindow.initOwner(saveButton.getScene().getWindow());

                // The worker gets the progress bar and both labels and updates them through
                // runLater; it ends by calling endRead, which closes this window.
                ReaderArchive reader = bm.new ReaderArchive(bm,newWindow,arc,pb,param,text1,text2);
                cancel.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent event) {
                        reader.stopRead();
                    }
                });
                reader.start();
                // Consuming the close request disables the window's close button, so the window
                // only closes through endRead after cancel or completion.
                newWindow.setOnCloseRequest(new EventHandler<javafx.stage.WindowEvent>() {
                    @Override
                    public void handle(javafx.stage.WindowEvent event) {
                        event.consume();
                    }
                });
                newWindow.show();
            }
        });

        saveButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                // The label is set before the dialog opens; on a failed write the catch replaces
                // it with the error text.
                Platform.runLater(()-> connectLabel.setText("Архив загружен"));
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Сохранить архив");
                final String defaultSaveName = "archive";
                fileChooser.setInitialFileName(defaultSaveName);
                fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Архив", "*.arh"));
                try {


                    // Returns null if the dialog is cancelled, in which case nothing is written.
                    File file = fileChooser.showSaveDialog(saveButton.getScene().getWindow());
                    if(file!=null) {
                        File dir = file.getParentFile();
                        fileChooser.setInitialDirectory(dir);
                        // The false flag overwrites an existing file rather than appending to it.
                        try (FileWriter writer = new FileWriter(file.getPath(), false)) {
                            writer.write(arc.getResult());
                        }
                    }

                } catch (Exception e) {
                    Platform.runLater(()->connectLabel.setText("Ошибка сохранения"));
                    Platform.runLater(()->connectLabel.setTextFill(Color.web("#F2360E")));
                }
            }
        });

        // Toggles between connecting and disconnecting, based on flagConnection.
        connectButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {

                saveButton.setDisable(true);
                // No port is held open between operations, so disconnecting only re-enables the
                // inputs and clears the displayed values.
                if(flagConnection){
                    connectButton.setDisable(false);
                    spinner.setDisable(false);
                    speedCombo.setDisable(false);
                    portCombo.setDisable(false);
                    time.setText("Отключено");
                    fastStats.setText("Отключено");
                    settingsStatsLabel.setText("Отключено");
                    measureStats.setText("Отключено");
                    connectButton.setText("Подключить");
                    Platform.runLater(()->connectLabel.setText("Отключено"));
                    Platform.runLater(()->connectLabel.setTextFill(Color.web("#000000")));
                    flagConnection = false;
                    readButton.setVisible(false);
                    Deposite.setText("---");
                    Bore.setText("---");
                    Bush.setText("---");
                    Serial.setText("---");
                    Soft.setText("---");
                    ISA.setText("---");
                }else {
                    // Inputs stay locked while connecting; the failure branch below unlocks them,
                    // and on success they stay locked until disconnect.
                    connectButton.setDisable(true);
                    spinner.setDisable(true);
                    speedCombo.setDisable(true);
                    portCombo.setDisable(true);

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
                    // Settings are saved before the connection attempt, so they are kept even when
                    // connecting fails.
                    save();

                    // Runs synchronously inside this handler, including its serial writes and
                    // sleeps, and the result decides which branch follows.
                    arc = connect();
                    if (arc.readFlag) {
                        Platform.runLater(() -> connectLabel.setText("Подключенно"));
                        connectButton.setDisable(false);
                        connectButton.setText("Отключить");
                        settingsStatsLabel.setText(Integer.toString(arc.Setpoints_length));
                        measureStats.setText(Integer.toString(arc.Meterage_length));
                        fastStats.setText(Integer.toString(arc.Alogger_length));
                        // Estimated read time in seconds; the division truncates before the
                        // multiply, e.g. 1000 measurements and 500 alarms give 1500/10 = 150, and
                        // 150*1.8 = 270 seconds.
                        int sum = (int) (((arc.Meterage_length + arc.Alogger_length) / 10)*1.8);
                        // For 270 seconds: H = 0, Sec = 270 % 60 = 30, Min = (270 - 0) / 60 = 4,
                        // shown as 00:04:30.
                        int H = sum / 60 / 60;
                        int Sec = sum % 60;
                        int Min = (sum - H * 3600) / 60;
                        StringBuilder ss1 = new StringBuilder();
                        ss1.append(String.format("%02d", H));
                        ss1.append(":");
                        ss1.append(String.format("%02d", Min));
                        ss1.append(":");
                        ss1.append(String.format("%02d", Sec));
                        Platform.runLater(() -> connectLabel.setTextFill(Color.web("#31EA1B")));
                        time.setText(ss1.toString());
                        readButton.setVisible(true);
                        Deposite.setText(arc.Deposit);
                        Bore.setText(arc.Bore);
                        Bush.setText(arc.Bush);
                        Serial.setText(arc.SerialNumebr);
                        Soft.setText(arc.softwareVersion);
                        ISA.setText(arc.ISA);
                        flagConnection = true;
                    } else {
                        connectButton.setDisable(false);
                        spinner.setDisable(false);
                        speedCombo.setDisable(false);
                        portCombo.setDisable(false);
                        Platform.runLater(() -> connectLabel.setText("Ошибка"));
                        Platform.runLater(() -> connectLabel.setTextFill(Color.web("#F2360E")));
                        flagConnection = false;
                    }
                }
            }
        });
    }
    /**
     * Opens the port, reads the length and size of blocks 0..3 and then the archive header, and
     * returns the ReadArchive with readFlag reporting success; the port is closed on every return
     * path.
     */
    private ReadArchive connect(){
        SerialPort serialPort=null;
        ReadArchive arc = new ReadArchive();
        Platform.runLater(()-> connectLabel.setText("Подключение..."));
        try {
            serialPort = new SerialPort(param.getComPort());
            serialPort.openPort();
            serialPort.setParams(param.getSpeed(),
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);

            // One pass per block; each pass must succeed before the next block is asked for.
            for(int i =0; i<4;i++){
                int d[] = new int[2];
                Platform.runLater(()->connectLabel.setText("Считывание информации о блоках"));
                // Up to getCountRCR attempts, each waiting param.getSleep() milliseconds before
                // reading the reply.
                for(int j = 0; j < param.getCountRCR();j++) {
                    serialPort.writeBytes(Request32.Request((byte) param.getAdress(), BlockNum[i]));
                    Thread.sleep(param.getSleep());
                    d = Request32.Responce(serialPort.readBytes());
                    // The reply is taken as valid only when neither value is -10; otherwise the
                    // attempt is marked as failed and repeated.
                    if (d[0] != -10 && d[1] != -10) {
                        arc.readFlag = true;
                        break;
                    } else
                        arc.readFlag = false;
                }

                // If every attempt for a block failed, the port is closed and the partly filled
                // arc is returned with readFlag false.
                if(arc.readFlag==false) {
                    serialPort.closePort();
                    return arc;
                }

                // d[0] goes to the block's length field and d[1] to its size field; block 0 is the
                // header, 1 the setpoints, 2 the measurements and 3 the alarms.
                switch (i){
                    case 0: {
                        arc.Headline_length = d[0];
                        arc.Headline_size= d[1];
                    }
                    break;
                    case 1:{
                        arc.Setpoints_length = d[0];
                        arc.Setpoints_size = d[1];
                    }
                    break;
                    case 2:{
                        arc.Meterage_length = d[0];
                        arc.Meterage_size = d[1];
                    }
                    break;
                    case 3:{
                        arc.Alogger_length = d[0];
                        arc.Alogger_size = d[1];
                    }
                    break;
                }
            }
            // Asks block 0 for one record at index 0; both arrays are three bytes, most
            // significant first, as in the block reads.
            byte[]  Aindex = {0,0,0};
            byte[]  size = {0,0,1};
            Platform.runLater(()->connectLabel.setText("Считывания заголовка"));
            for(int i = 0; i < param.getCountRCR();i++) {
                // The (byte) cast keeps the low 8 bits of the address, so 200 is sent as the bit
                // pattern 0xC8.
                serialPort.writeBytes(Request34.Request((byte) param.getAdress(),(byte)0, Aindex, size));
                Thread.sleep(param.getSleep());
                // A null header means the reply was rejected, and the next attempt is made.
                arc.setArcHead(Request34.Responce(serialPort.readBytes(), true));
                if (arc.getArcHead() != null)
                {
                    arc.readFlag = true;
                    break;
                }
                else
                    arc.readFlag = false;
            }
            // readFlag now reflects the header read alone; the block reads have already returned
            // early if they failed.
            serialPort.closePort();
            if(arc.readFlag==false) {
                return arc;
            }
            return arc;
        } catch (Exception ex) {
            // Any exception, such as a port that can't be opened, ends with readFlag false after
            // trying to close the port.
            Platform.runLater(()->connectLabel.setText("Ошибка подключения"));
            try {
                serialPort.closePort();
            } catch (SerialPortException e) {
            }
            arc.readFlag = false;
            return arc;
        }
    }
    /**
     * Builds the fixed list of selectable baud rates and loads the saved settings before FXML
     * calls initialize.
     */
    public ModbusController(Scene appStage, Image img){
        this.img = img;
        speeds = new ArrayList<Integer>();
        speeds.add(600);
        speeds.add(1200);
        speeds.add(2400);
        speeds.add(4800);
        speeds.add(9600);
        speeds.add(19200);
        speeds.add(28800);
        speeds.add(57600);
        saveInit();
        flagConnection = false;
    }

    /**
     * Reads the SaveParam serialized under InfoPortal_v3 in the user's default directory; any
     * failure, such as a missing file or an unreadable object, falls back to a new SaveParam.
     */
    private void saveInit(){
        try (ObjectInputStream objectInputStream  =
                    new ObjectInputStream(new FileInputStream(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()+"/InfoPortal_v3/save.mbParam"))) {
            param = (SaveParam) objectInputStream.readObject();
        }

        catch(Exception ex){
            ex.printStackTrace();
            param = new SaveParam();
        }
    }

    /**
     * Creates the InfoPortal_v3 folder if needed and serializes param into save.mbParam, ignoring
     * any failure.
     */
    private void save(){

        try {
            new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/").mkdirs();
            try (ObjectOutputStream objectOutputStream =
                    new ObjectOutputStream(new FileOutputStream(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/save.mbParam"))) {
                objectOutputStream.writeObject(param);
            }
        }
        catch(Exception e){}
    }

    /**
     * Worker thread that downloads blocks 1..3 into arc one after another, reopening the port for
     * each block and reporting progress and remaining time through runLater.
     */
    class ReaderArchive extends Thread{

        private ReadArchive arc;
        private ProgressBar progressBar;
        private SaveParam param;
        private Stage stage;
        /**
         * Number of measurement records asked for in each loadMeasure request.
         */
        private int count = 10;
        private Label lab,timeLab;
        private ModbusController mb;

        /**
         * Only sets the flag; the load methods check it between requests, so a request that is
         * waiting in its sleep finishes first.
         */
        public void stopRead(){
            arc.flagStop =true;
        }

        public ReaderArchive(ModbusController bm,Stage stage, ReadArchive arc, ProgressBar ps, SaveParam param,Label lab, Label time){
            this.arc = arc;
            this.mb = bm;
            this.stage = stage;
            this.lab = lab;
            this.timeLab = time;
            this.param = param;
            progressBar = ps;
        }

        /**
         * Stops at the first block that fails, and in every case hands control to endRead on the
         * FX thread, which works out the outcome from arc.readFlag and arc.flagStop.
         */
        @Override
        public void run() {
            Platform.runLater(()->lab.setText("Чтения блока измерений"));
            boolean flag = loadSettings();
            if(flag == false) {
                Platform.runLater(()->mb.endRead(stage));
                return;
            }
            flag = loadMeasure();
            if(flag == false) {
                Platform.runLater(()->mb.endRead(stage));
                return;
            }
            flag = loadFast();
            Platform.runLater(()->mb.endRead(stage));
        }

        /**
         * Fetches the whole setpoint block with one request (block 1, index 0, size =
         * Setpoints_length), retrying with a longer wait after each failure, and stores the text
         * in dataBlock1.
         */
        private boolean loadSettings(){

            int sleep = 2000;
            StringBuilder str2 = new StringBuilder();
            SerialPort serialPort = new SerialPort(param.getComPort());
            try {
                    serialPort.openPort();

                    serialPort.setParams(param.getSpeed(),
                            SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
                    int[] reg = {0, 0, 0};
                    byte[] Aindex = {(byte) (reg[0]), (byte) (reg[1]), (byte) (reg[2])};
                    // Количество уставок как три байта (старший первым)
                    String ss = String.format("%06X\n", arc.Setpoints_length);
                    // The format appends "\n", so length - 1 leaves only the hex digits; 300 gives
                    // "00012C", 6 digits, giving the bytes 0x00, 0x01, 0x2C.
                    final int len = ss.length() - 1;
                    byte[] data = new byte[len / 2];

                    for (int i = 0; i < len; i += 2) {
                        data[i / 2] = (byte) ((Character.digit(ss.charAt(i), 16) << 4)
                                + Character.digit(ss.charAt(i + 1), 16));
                    }

                    byte[] size =data;

                    // flagStop is checked after each attempt, so a cancel also ends the retries.
                    for(int k = 0; k<param.getCountRCR();k++) {
                        byte request[] = Request34.Request((byte) param.getAdress(), (byte) 1, Aindex, size);
                        serialPort.writeBytes(request);

                        Thread.sleep(sleep);

                        String str = Request34.Responce(serialPort.readBytes(), false);
                        if (str != null) {
                            arc.readFlag = true;
                            str2.append(str);
                        } else {
                            arc.readFlag = false;
                            // Each failed attempt adds 100 ms to the wait for every later attempt
                            // of this block.
                            sleep = sleep + 100;
                            System.out.println("Ошибка при чтении. Увеличение времени ожидания данных на порте");
                            System.out.println("Время задержки составляет : " + sleep + " мс");
                        }
                        if(arc.flagStop ==true) {
                            serialPort.closePort();
                            return false;
                        }
                        if (arc.readFlag)
                            break;
                    }
                    if(arc.readFlag==false) {
                        serialPort.closePort();
                        return false;
                    }
                // A finished setpoint block fills the bar to 0.2, the first fifth.
                setProgressBar(1, 100);
                serialPort.closePort();

            } catch (Exception e) {
                arc.readFlag = false;
                try {
                    serialPort.closePort();
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
                return false;
            }

            // Only reached when a reply was accepted, so dataBlock1 holds that one reply.
            arc.dataBlock1 =str2.toString();
            return true;
        }

        /**
         * Reads the measurement block in requests of count records, advancing a three-byte record
         * index, then reads the leftover records, and stores the joined replies in dataBlock2.
         */
        private boolean loadMeasure(){

            int sleep = 1700;
            StringBuilder str2 = new StringBuilder();
            String mes = "Чтение блока измерений : ";

            String COMPort = param.getComPort();
            int Speed = param.getSpeed();
            byte Address = (byte) param.getAdress();
            SerialPort serialPort = new SerialPort(COMPort);
            try {
                serialPort.openPort();

                serialPort.setParams(Speed,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);

                int reg[] = {0, 0, 0};
                // Number of full requests; with Meterage_length 1234 and count 10 this is 123, and
                // the remaining 4 are read after the loop.
                int countRead = arc.Meterage_length / count;

                // The time estimate uses the current wait per request; the last argument adds a
                // fixed 2 seconds.
                printTime(countRead,sleep,2);
                for (int j = 0; j < countRead; j++) {
                    if(arc.flagStop ==true){
                        serialPort.closePort();
                        return false;
                    }
                    byte[] Aindex = new byte[]{(byte) (reg[0]), (byte) (reg[1]), (byte) (reg[2])};
                    byte[] size = new byte[]{(byte) (0), (byte) (0), (byte) (count)};

                    // Replies are appended in request order, so dataBlock2 keeps the device's
                    // record order.
                    for(int k = 0; k<param.getCountRCR();k++) {
                        if(arc.flagStop ==true) {
                            serialPort.closePort();
                            return false;
                        }
                        byte request[] = Request34.Request(Address, (byte) 2, Aindex, size);
                        serialPort.writeBytes(request);

                        Thread.sleep(sleep);

                        String str = Request34.Responce(serialPort.readBytes(), false);
                        if (str != null) {
                            arc.readFlag = true;
                            str2.append(str);
                            break;
                        } else {
                            arc.readFlag = false;
                            sleep = sleep + 100;
                            System.out.println("Ошибка при чтении. Увеличение времени ожидания данных на порте");
                            System.out.println("Время задержки составляет : " + sleep+" мс");
                            System.out.println("Повтор " + k + " из " + param.getCountRCR());
                        }
                    }
                    if(arc.readFlag==false) {
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return false;
                    }
                    // Трёхбайтовый адрес записи: перенос между байтами
                    reg[2] += count;
                    // With reg[2] at 250, adding 10 gives 260, which wraps to 4 and carries 1 into
                    // reg[1].
                    if (reg[2] >= 256) {
                        reg[2] = reg[2] - 256;
                        reg[1] = reg[1] + 1;
                    }
                    if (reg[1] >= 256) {
                        reg[1] = 0;
                        reg[0] = reg[0] + 1;
                    }
                    // Past the largest three-byte index, reading stops and returns what was read
                    // so far as a success.
                    if (reg[0] >= 256) {
                        arc.dataBlock2 = str2.toString();
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return true;
                    }
                    // Remaining time is recomputed with the possibly increased wait for the
                    // requests still to go.
                    printTime(countRead-j-1,sleep,2);
                    printText(mes,(100*(double) (j + 1) / countRead));
                    setProgressBar(2, 100*(double) (j + 1) / countRead);
                }
                // Leftover records; for 0 no request is sent and only the full chunks are kept.
                countRead = arc.Meterage_length % count;
                byte[] Aindex = new byte[]{(byte) (reg[0]), (byte) (reg[1]), (byte) (reg[2])};
                byte[] size = new byte[]{(byte) (0), (byte) (0), (byte) (countRead)};
                // The leftover request is not counted in the progress bar, and its failures do not
                // lengthen the wait.
                if (countRead != 0) {
                    for(int k = 0; k<param.getCountRCR();k++) {
                        if(arc.flagStop ==true) {
                            serialPort.closePort();
                            return false;
                        }
                        serialPort.writeBytes(Request34.Request(Address, (byte) 2, Aindex, size));

                        Thread.sleep(sleep);

                        String str = Request34.Responce(serialPort.readBytes(), false);
                        if (str != null) {
                            arc.readFlag = true;
                            str2.append(str);
                        } else
                            arc.readFlag = false;
                        if (arc.readFlag)
                            break;
                    }
                    if(arc.readFlag==false) {
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return false;
                    }
                }
                // Shows 100% once all measurement requests are done; the bar then stands at 0.8.
                printText(mes,100);
                arc.dataBlock2 = str2.toString();

                serialPort.closePort();
                return true;
            } catch (Exception ex) {
                arc.readFlag = false;
                try {
                    serialPort.closePort();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Reads the alarm block one record per request, starting with a 200 ms wait, and stores
         * the joined replies in dataBlock3.
         */
        public boolean loadFast(){
            String mes = "Чтение блока аварий";
            int sleep = 200;
            StringBuilder str2 = new StringBuilder();
            String COMPort = param.getComPort();
            int Speed = param.getSpeed();
            byte Address = (byte) param.getAdress();
            SerialPort serialPort = new SerialPort(COMPort);
            try {
                serialPort.openPort();

                serialPort.setParams(Speed,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);

                int reg[] = {0, 0, 0};
                int countRead = arc.Alogger_length;
                printTime(countRead,sleep,2);
                for (int j = 0; j < countRead; j++) {
                    if(arc.flagStop ==true) {
                        serialPort.closePort();
                        return false;
                    }
                    byte[] Aindex = new byte[]{(byte) (reg[0]), (byte) (reg[1]), (byte) (reg[2])};
                    byte[] size = new byte[]{(byte) (0), (byte) (0), (byte) (1)};

                    for(int k = 0; k<param.getCountRCR();k++) {
                        if(arc.flagStop ==true) {
                            serialPort.closePort();
                            return false;
                        }
                        byte request[] = Request34.Request(Address, (byte) 3, Aindex, size);
                        serialPort.writeBytes(request);

                        Thread.sleep(sleep);

                        String str = Request34.Responce(serialPort.readBytes(), false);
                        if (str != null) {
                            arc.readFlag = true;
                            str2.append(str);
                            break;
                        } else {
                            arc.readFlag = false;
                            sleep = sleep + 100;
                            System.out.println("Ошибка при чтении. Увеличение времени ожидания данных на порте");
                            System.out.println("Время задержки составляет : " + sleep+" мс");
                        }
                    }
                    if(arc.readFlag==false) {
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return false;
                    }
                    // Advances the three-byte index by one record; 0,0,255 becomes 0,1,0.
                    reg[2] += 1;
                    if (reg[2] >= 256) {
                        reg[2] = 0;
                        reg[1] = reg[1] + 1;
                    }
                    if (reg[1] >= 256) {
                        reg[1] = 0;
                        reg[0] = reg[0] + 1;
                    }
                    // Past the largest three-byte index, reading stops and returns what was read
                    // so far as a success.
                    if (reg[0] >= 256) {
                        arc.dataBlock3 = str2.toString();
                        serialPort.closePort();
                        System.out.println("Порт закрыт");
                        return true;
                    }
                    printTime(countRead-j-1,sleep,2);
                    printText(mes,100*(double) (j + 1) / countRead);
                    setProgressBar(3, 100*(double) (j + 1) / countRead);
                }
                printText(mes,100);
                arc.dataBlock3 = str2.toString();

                serialPort.closePort();
                return true;
            } catch (Exception ex) {
                arc.readFlag = false;
                try {
                    serialPort.closePort();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Formats the percentage with two decimals, e.g. 50.0 becomes "50.00%", and sets it on the
         * first status label through the FX thread.
         */
        private void printText(String str, double Mess){
            Platform.runLater(()->lab.setText(str+" " + String.format("%.2f", Mess)+"%"));
        }

        /**
         * Maps each block's percentage onto its share of the bar: setpoints 0..0.2, measurements
         * 0.2..0.8, alarms 0.8..1.0; part 2 at 50% gives 0.2 + 0.5*0.6 = 0.5.
         */
        private void setProgressBar(int part, double procent){
            if(part==1)
                Platform.runLater(()->progressBar.setProgress((procent/100)*0.2));
            else if(part==2)
                Platform.runLater(()->progressBar.setProgress(0.2 + (procent/100)*0.6));
            else if(part==3)
                Platform.runLater(()->progressBar.setProgress(0.8 + (procent/100)*0.2));
        };

        /**
         * Estimates the remaining time as requests left times the wait in milliseconds, plus
         * blockT seconds, and shows it as HH:MM:SS.
         */
        private void printTime(int count, int time,int blockT){
            // The product is divided as ints before widening, so fractions of a second are
            // dropped: 50 requests at 1700 ms give 85000/1000 = 85 seconds.
            double sumq = (count * time) / 1000;
            int sum = (int) sumq + blockT;
            int H = sum / 60 / 60;
            // Adding the 2 extra seconds to 85 gives 87 seconds: H = 0, Min = 1, Sec = 27, shown
            // as 00:01:27.
            int Sec = sum % 60;
            int Min = (sum - H * 3600) / 60;
            StringBuilder ss1 = new StringBuilder();
            ss1.append(String.format("%02d", H));
            ss1.append(":");
            ss1.append(String.format("%02d", Min));
            ss1.append(":");
            ss1.append(String.format("%02d", Sec));
            Platform.runLater(()->timeLab.setText("Осталось: "+ss1.toString()));
        }
    }

    /**
     * Runs on the FX thread after the worker ends, closes the progress window, and then handles a
     * cancel, a failure or a success, in that order of checks.
     */
    public void endRead(Stage stage){
        stage.close();

        // Cancel is checked first because readFlag may still be true from the last successful
        // request; the connected state and the read button stay as they were, so a new read can
        // start.
        if (arc.flagStop ==true) {
            Platform.runLater(()->connectLabel.setText("Отменено"));
            Platform.runLater(()->connectLabel.setTextFill(Color.web("#000000")));
        }
        else if(!arc.readFlag){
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
            Platform.runLater(()->connectLabel.setText("Ошибка"));
            Platform.runLater(()->connectLabel.setTextFill(Color.web("#F2360E")));
            flagConnection = false;
        }
        else if(arc.readFlag){
            Platform.runLater(()->connectLabel.setText("Архив загружен"));
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Сохранить архив");
            final String defaultSaveName = "archive";
            fileChooser.setInitialFileName(defaultSaveName);
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Архив", "*.arh"));
            try {


                File file = fileChooser.showSaveDialog(saveButton.getScene().getWindow());
                if(file!=null) {
                    File dir = file.getParentFile();
                    fileChooser.setInitialDirectory(dir);
                    try (FileWriter writer = new FileWriter(file.getPath(), false)) {
                        writer.write(arc.getResult());
                    }
                }

            } catch (Exception e) {
                Platform.runLater(()->connectLabel.setText("Ошибка сохранения"));
                Platform.runLater(()->connectLabel.setTextFill(Color.web("#F2360E")));
            }
            System.out.println();
            // Enabled only after a successful read, so the save button can write the same archive
            // again later; connect disables it again.
            saveButton.setDisable(false);
        }
    }
}
