/*
 * Tests the Modbus side of reading an archive. First, the CRC routine and reply parsing run on
 * hand-built frames. Then full reads go through an external python3 controller process that serves
 * the sample archive over a linked serial port. Private ModBusUI members and the inner
 * ReaderArchive class are reached by reflection, and FX objects are made through TestSupport. A
 * read is checked by parsing both it and the sample through TestSupport.open and comparing
 * descriptions of their measure records; each read test starts its own controller process and
 * destroys it in finally.
 */
package ru.pelrelix.ModBus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.pelrelix.TestSupport;
import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.Record;

@SuppressWarnings("unchecked")
class ModbusReadTest {

    @Test
    void crcAndRefusedFrames() {
        // Modbus example frame 01 03 00 00 00 0A has CRC C5 CD; values arrive sign-extended
        assertArrayEquals(new byte[] { (byte) 0xC5, (byte) 0xCD }, CRC.Calculate(new int[] { 1, 3, 0, 0, 0, 10 }));
        // (byte) 0xF0 arrives as -16, and its CRC must equal the one computed for 240.
        assertArrayEquals(CRC.Calculate(new int[] { 0xF0 }), CRC.Calculate(new int[] { (byte) 0xF0 }));

        // A reply to function 0x32 with body bytes 0..8; the CRC computed over those nine bytes
        // goes into 9 and 10 in the order Calculate returns it.
        byte[] answer = { 1, 0x32, 2, 0, 0, 1, 2, 0, 20, 0, 0 };
        int[] body = new int[9];
        for (int i = 0; i < 9; i++)
            body[i] = answer[i];
        byte[] crc = CRC.Calculate(body);
        answer[9] = crc[0];
        answer[10] = crc[1];
        // The register pairs 1,2 and 0,20, read high byte first, give 1*256+2 = 258 and 0*256+20 =
        // 20.
        assertArrayEquals(new int[] { 258, 20 }, Request32.Responce(answer));
        // Breaking one CRC byte makes Responce return -10 for each value in place of data.
        answer[10]++;
        assertArrayEquals(new int[] { -10, -10 }, Request32.Responce(answer));
        // A 0x34 reply whose CRC bytes are left at zero gives null.
        assertNull(Request34.Responce(new byte[] { 1, 0x34, 2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 4, 'A', 'B', 'C', 'D', 0, 0 }, false));
    }

    /**
     * Invokes a private no-argument method declared on the target's own class, not on a
     * superclass.
     */
    private static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Starts the controller stand-in serving the sample archive on a pseudo-terminal linked as port. */
    private static Process startController(Path port) throws Exception {
        Process controller = new ProcessBuilder("python3", "stubs/controller.py", TestSupport.SAMPLE.getPath(),
                "--link", port.toString()).redirectErrorStream(true).start();
        // Polls up to 100 times, 50 ms apart (about five seconds), for the port link to appear;
        // the process is returned even if the link never shows up.
        for (int i = 0; i < 100 && !Files.exists(port); i++)
            Thread.sleep(50);
        return controller;
    }

    @Test
    void readsTheArchiveFromTheControllerStandIn(@TempDir Path dir) throws Exception {
        Path port = dir.resolve("ttyUSB0");
        Process controller = startController(port);
        try {
            ModBusUI ui = TestSupport.fx(() -> new ModBusUI(null, null));
            // Port path, 9600 baud and slave address 1, written straight into the private param
            // field without going through the settings window.
            SaveParam param = new SaveParam(port.toString(), 9600, 1);
            java.lang.reflect.Field field = ModBusUI.class.getDeclaredField("param");
            field.setAccessible(true);
            field.set(ui, param);

            // connect reads the header; the block lengths found here (3 settings, 8 measures, 2
            // fast records) are the counts checked on the parsed result below.
            ReadArchive arc = (ReadArchive) call(ui, "connect");
            assertTrue(arc.readFlag);
            assertEquals("34.012", arc.ISA);
            assertEquals("2345", arc.SerialNumebr);
            assertEquals(3, arc.Setpoints_length);
            assertEquals(8, arc.Meterage_length);
            assertEquals(2, arc.Alogger_length);

            Class<?> readerClass = Class.forName(ModBusUI.class.getName() + "$ReaderArchive");
            // The first declared constructor is used; as an inner class it takes the enclosing
            // ModBusUI as its first argument, and ui is passed again as an ordinary argument.
            Constructor<?> constructor = readerClass.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Stage stage = TestSupport.fx(() -> new Stage());
            Object reader = constructor.newInstance(ui, ui, stage, arc, new ProgressBar(), param, new Label(), new Label());
            // Each block loader reports success as a Boolean; the block name serves as the failure
            // message.
            for (String block : List.of("loadSettings", "loadMeasure", "loadFast"))
                assertTrue((Boolean) call(reader, block), block);

            File read = dir.resolve("read.arh").toFile();
            // getResult is saved as an .arh file and parsed like any archive, so the read and the
            // sample go through the same parser.
            Files.writeString(read.toPath(), arc.getResult());
            Archive served = TestSupport.open(TestSupport.SAMPLE);
            Archive got = TestSupport.open(read);
            assertEquals(describe(served), describe(got));
            assertEquals(8, got.getArrMeasure().size());
            assertEquals(served.getSetting().size(), got.getSetting().size());
            assertEquals(2, got.arrFast.size());

            // a port that can't be opened fails the read
            param.setComPort(dir.resolve("gone").toString());
            assertFalse((Boolean) call(reader, "loadSettings"));
            assertFalse(arc.readFlag);
        } finally {
            controller.destroy();
        }
    }

    @Test
    void connectAndCancelThroughTheWindow(@TempDir Path dir) throws Exception {
        Path port = dir.resolve("ttyUSB0");
        Process controller = startController(port);
        try {
            ModBusUI ui = TestSupport.fx(() -> new ModBusUI(null, null));
            // Builds the parameter window's controls so the named private fields hold them.
            TestSupport.fx(() -> call(ui, "buildParamScene"));
            Button connect = TestSupport.field(ui, "connectButton");
            Button read = TestSupport.field(ui, "readButton");
            TestSupport.fx(() -> {
                ((ComboBox<String>) TestSupport.field(ui, "portCombo")).setValue(port.toString());
                ((ComboBox<Integer>) TestSupport.field(ui, "speedCombo")).setValue(9600);
                // an address past the spinner's range is kept to it
                ((Spinner<?>) TestSupport.field(ui, "spinner")).getEditor().setText("300");
                // All value changes and the connect click happen in one FX task, before anything
                // is read back.
                connect.fire();
                return null;
            });
            // The connect button switching to "Отключить" shows that the connection is up.
            assertEquals("Отключить", TestSupport.fx(connect::getText));
            assertEquals(255, ((SaveParam) TestSupport.field(ui, "param")).getAdress());

            // a cancelled read gives the read button back
            TestSupport.fx(read::fire);
            // The progress window is found by its title once the read has opened it.
            Stage progress = TestSupport.window("Считывание");
            TestSupport.fx(() -> TestSupport.find(progress.getScene().getRoot(), Button.class, "Отмена").fire());
            // Waits up to ten seconds for the cancelled read to enable the read button again.
            for (int i = 0; i < 100 && TestSupport.fx(read::isDisabled); i++)
                Thread.sleep(100);
            assertFalse(TestSupport.fx(read::isDisabled));
            assertEquals("Отменено", TestSupport.fx(() -> ((Label) TestSupport.field(ui, "connectLabel")).getText()));
        } finally {
            controller.destroy();
        }
    }

    /**
     * One line per measure record: time and message, plus parameters 0 and 2 for records that are
     * neither messages nor setting changes; two archives match when these lists are equal element
     * by element.
     */
    private static List<String> describe(Archive arc) {
        return arc.getArrMeasure().stream().map(r -> r.getDataTime().get() + " " + r.getMessage() + " "
                + (r.isMessage || r.isSetSetting ? "" : r.getParameter(0) + "/" + r.getParameter(2)))
                .collect(Collectors.toList());
    }
}
