/*
 * JUnit 5 tests that read archives through ArcParser and configurations through XMLParser, using
 * the sample archive and the configuration home from TestSupport. Most tests derive a variant by
 * replacing text in the sample archive or its config.xml, then check the parsed archive or the
 * exact error text. cleanHome restores the home after each test, because several tests rewrite
 * config.xml and one renames a device folder. The repair test drives a JavaFX dialog through
 * TestSupport.fx while the parser runs as its own thread.
 */
package ru.pelrelix.ArchiveParse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.pelrelix.TestSupport;
import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.Record;
import ru.pelrelix.Archive.Setting;
import ru.pelrelix.Parameters.GlobalParameters;
import ru.pelrelix.XMLParser.XMLParser;
import ru.pelrelix.application.exception.InfoPortalException;

class ArcParserTest {

    @AfterEach
    void cleanHome() {
        // Without the reset, the edited config.xml or the renamed folder would leak into the tests
        // that run after it.
        TestSupport.resetHome();
    }

    @Test
    void opensSampleArchiveWithItsConfiguration() throws Exception {
        Archive arc = TestSupport.open(TestSupport.SAMPLE);

        assertEquals("СУ-1234", arc.name);
        assertEquals(1234, arc.ISA);
        assertEquals(305, arc.softwareVersion);
        assertEquals(2345, arc.SerialNumebr);
        // The size of getArrMeasure and the size of getListMesure are checked separately, and they
        // differ in the sample.
        assertEquals(8, arc.getArrMeasure().size());
        assertEquals(5, arc.getListMesure().size());
        assertEquals(List.of("Останов: Перегрузка", "Останов: Недогрузка"),
                arc.getListMessage().stream().map(Record::getMessage).collect(Collectors.toList()));
        assertEquals(List.of("Изменение уставки Задержка пуска, с 10 >>> 15 (Оператор)"),
                arc.getListSetSettings().stream().map(Record::getMessage).collect(Collectors.toList()));
        assertEquals(123, arc.getArrMeasure().get(0).getParameter(0));

        // settings: two tabs (enum 1), one value from an enumeration, one computed by a formula
        List<String> settings = arc.getSetting().values().stream()
                .flatMap(s -> s.arrSettings.stream().map(v -> s.getName() + "/" + v.getName().get() + "=" + v.getValue().get()))
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("Защиты/Уставка тока перегрузки=10.0", "Пуск/Задержка пуска в мс=10000",
                "Пуск/Задержка пуска=10", "Пуск/Режим пуска=Автоматический"), settings);
        Setting current = arc.getSetting().get(0).arrSettings.get(0);
        assertEquals(10, current.groupId);

        assertEquals(5, arc.getArrTrend().get("Ток").getArrMeasureTrend().size());
        assertEquals(2, arc.startTrendArr.size());
        assertEquals(1, arc.getArrDiagram().get("Причины остановов").get("Перегрузка"));
        assertEquals(2, arc.arrFast.size());
        assertEquals("Ток аварии", arc.arrFast.get(0).arrFast.get(0).name);
        assertEquals(8, arc.arrFast.get(0).arrFast.get(1).value.size());
    }

    @Test
    void unknownDeviceOrVersionHasNoConfiguration() throws Exception {
        // Version 299 lies below the 300-310 folder, and device 4321 has no folder at all, so
        // listFiles returns null; both cases give null rather than an exception.
        assertNull(XMLParser.Parse(1234, 299));
        assertNull(XMLParser.Parse(4321, 305));

        Path file = Files.createTempFile("unknown", ".arh");
        // Changing the device code in the archive header makes a device without configuration; the
        // parser reports the device folder and the version in its message instead of building an
        // archive.
        Files.write(file, Files.readString(TestSupport.SAMPLE.toPath()).replace("A0-04D2", "A0-10E1")
                .getBytes(StandardCharsets.UTF_8));
        TestSupport.Core core = TestSupport.parse(file.toFile(), new GlobalParameters());
        assertNull(core.archive.get());
        assertEquals("Не найден файл конфигурации 21_043 для версии прошивки 3.05", core.error.get());

        // a version below 10 is named too, and a damaged header gives no half-built archive
        Files.writeString(file, Files.readString(TestSupport.SAMPLE.toPath()).replace("-0131-", "-0005-"));
        core = TestSupport.parse(file.toFile(), new GlobalParameters());
        assertNull(core.archive.get());
        assertEquals("Не найден файл конфигурации 34_012 для версии прошивки 0.05", core.error.get());
        // A character that is not hex in a header field must give "Архив поврежден" and no archive
        // object.
        Files.writeString(file, Files.readString(TestSupport.SAMPLE.toPath()).replace("A0-04D2-0007", "A0-04D2-00Z7"));
        core = TestSupport.parse(file.toFile(), new GlobalParameters());
        assertNull(core.archive.get());
        assertEquals("Архив поврежден", core.error.get());
    }

    @Test
    void earliestMessageIsListed(@TempDir Path dir) throws Exception {
        // the first stop message is moved to 9:02, before every other record
        Path file = dir.resolve("early.arh");
        // Only the first occurrence is replaced, so a single record changes and the expected
        // message order stays the same.
        Files.writeString(file, Files.readString(TestSupport.SAMPLE.toPath()).replaceFirst("000A02000301", "000902000301"));
        Archive arc = TestSupport.open(file.toFile());
        assertEquals(List.of("Останов: Перегрузка", "Останов: Недогрузка"),
                arc.getListMessage().stream().map(Record::getMessage).collect(Collectors.toList()));
    }

    @Test
    void diagramCountsEveryMaskAndSettingsJoinRegisters(@TempDir Path dir) throws Exception {
        // The edit adds a second diagram mask, an enum value and a setting with index 5 and
        // registr="1", all inserted by text replacement into the shared config.xml.
        Path config = TestSupport.HOME.resolve("configuration/34_012/300-310/config.xml");
        Files.writeString(config, Files.readString(config)
                .replace("<mask mask=\"0x0300\" enum=\"3\"/>", "<mask mask=\"0x0300\" enum=\"3\"/><mask mask=\"0x0100\" enum=\"4\"/>")
                .replace("<enum index=\"0\" name=\"Уставки\">", "<enum index=\"0\" name=\"Уставки\"><value index=\"5\" value=\"Задержка пуска\"/>")
                .replace("</config>", "<setting index=\"5\" position=\"2\" priority=\"4\" group_id=\"1\" registr=\"1\"/></config>"));
        // the high register of the joined setting (index 5, position 2) is 0x8001, its low one is index 2's 0x000A
        Path file = dir.resolve("wide.arh");
        Files.writeString(file, Files.readString(TestSupport.SAMPLE.toPath()).replace(":0064000A0001.:", ":0064000A8001.:"));
        Archive arc = TestSupport.open(file.toFile());

        assertEquals(1, arc.getArrDiagram().get("Причины остановов").get("Перегрузка"));
        assertEquals(5, arc.getArrDiagram().get("Причины остановов").get("Стоп"));
        // The joined value is 0x8001 << 16 | 0x000A = 0x8001000A, so the high register goes into
        // the upper 16 bits.
        assertEquals(List.of(0x8001000A), arc.getSetting().get(1).arrSettings.stream()
                .filter(s -> s.index == 5).map(s -> s.val).collect(Collectors.toList()));
    }

    @Test
    void configurationErrorGivesItsText() throws Exception {
        Path config = TestSupport.HOME.resolve("configuration/34_012/300-310/config.xml");
        // Renaming the formula function must surface as InfoPortalException from Parse with the
        // function name in the text.
        Files.writeString(config, Files.readString(config).replace("name=\"mult\"", "name=\"pow\""));
        InfoPortalException error = assertThrows(InfoPortalException.class, () -> XMLParser.Parse(1234, 305));
        assertEquals("Ошибка файла конфигурации, неизвестная функция, pow", error.getMessage());

        // The whole file is replaced by a root with a non-numeric Measure_size, which getInt
        // rejects with the bad text in the message.
        Files.writeString(config, "<config Measure_size=\"x\"/>");
        error = assertThrows(InfoPortalException.class, () -> XMLParser.Parse(1234, 305));
        assertEquals("Ошибка файла конфигурации, неверное число x", error.getMessage());
    }

    @Test
    void damagedArchiveIsRepairedWithChosenDevice(@TempDir Path dir) throws Exception {
        // the measurement records alone: no header and no separators
        String text = Files.readString(TestSupport.SAMPLE.toPath());
        File damaged = dir.resolve("damaged.arh").toFile();
        // Only the text between the first and the last ".:" is kept.
        Files.writeString(damaged.toPath(), text.substring(text.indexOf(".:") + 2, text.lastIndexOf(".:")));
        // a device folder whose low part starts with a zero: device 1205
        Files.move(TestSupport.HOME.resolve("configuration/34_012"), TestSupport.HOME.resolve("configuration/05_012"));

        TestSupport.Core core = new TestSupport.Core();
        // The stage is created on the JavaFX thread through TestSupport.fx, and the dialog is
        // later looked up on its scene root.
        Stage stage = TestSupport.fx(() -> {
            Stage s = new Stage();
            s.setScene(new javafx.scene.Scene(new Pane()));
            return s;
        });
        ArcParser parser = new ArcParser(damaged, new javafx.scene.control.ProgressBar(), new javafx.scene.control.Label(),
                core, stage, true, new GlobalParameters());
        parser.start();

        Pane dialog = null;
        // The loop polls up to 100 times at 100 ms, about 10 seconds, until the scene root is a
        // Pane with children, meaning the dialog has been shown.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = TestSupport.fx(() -> stage.getScene().getRoot() instanceof Pane
                    && !((Pane) stage.getScene().getRoot()).getChildren().isEmpty() ? (Pane) stage.getScene().getRoot() : null);
        }
        Pane root = dialog;
        // Per the assertions, the first choice box lists devices and the second lists version
        // ranges; both selections and the button press happen on the JavaFX thread.
        TestSupport.fx(() -> {
            @SuppressWarnings("unchecked")
            List<ChoiceBox<String>> boxes = root.lookupAll(".choice-box").stream()
                    .map(n -> (ChoiceBox<String>) n).collect(Collectors.toList());
            assertEquals(List.of("СУ-1234 (пример)"), boxes.get(0).getItems());
            boxes.get(0).getSelectionModel().select(0);
            assertEquals(List.of("3.00 - 3.10"), boxes.get(1).getItems());
            boxes.get(1).getSelectionModel().select(0);
            TestSupport.find(root, Button.class, "Восстановить").fire();
        });
        // The join waits at most 20 seconds, so a parser that hangs fails the asserts below
        // instead of blocking the run.
        parser.join(20000);

        Archive arc = core.archive.get();
        // The ISA comes from the renamed folder, and the version is the upper end of the chosen
        // range "3.00 - 3.10", stored as 310.
        assertEquals(1205, arc.ISA);
        assertEquals(310, arc.softwareVersion);
        assertEquals(8, arc.getArrMeasure().size());
        assertFalse(arc.getListMessage().isEmpty());
        assertTrue(core.error.get() == null);
    }
}
