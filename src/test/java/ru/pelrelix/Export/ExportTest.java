/*
 * Exercises the two export paths on the sample archive. ExcelExporter writes the chosen journal
 * blocks to an .xls workbook, which Apache POI reads back. ReportGenerator's private page builders
 * are called by reflection, numbered as one document, exported to PDF and read back as text with
 * the com.lowagie reader. Export runs on the test thread, and anything that creates or touches
 * JavaFX nodes goes through TestSupport.fx. Error dialogs are dismissed through TestSupport.answer
 * so none stays open for later tests.
 */
package ru.pelrelix.Export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.pelrelix.TestSupport.fx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import ru.pelrelix.TestSupport;
import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Parameters.GlobalParameters;
import ru.pelrelix.application.TabPaneBuilder;

class ExportTest {

    @Test
    void excelWorkbookHoldsChosenBlocks(@TempDir Path dir) throws Exception {
        Archive arc = TestSupport.open(TestSupport.SAMPLE);
        TabPaneBuilder tpb = new TabPaneBuilder(arc, new GlobalParameters());
        // Builds the tab pane on the FX thread, where JavaFX controls are created, before the
        // builder is handed to the exporter.
        fx(tpb::getTabPane);
        // True marks a block to export; the two false entries must produce no sheet.
        HashMap<String, Boolean> flags = new HashMap<>();
        flags.put("Смешанный архив", true);
        flags.put("Изменение уставок", true);
        flags.put("Системные сообщения", false);
        flags.put("Защиты", true);
        flags.put("Пуск", false);
        Stage stage = fx(() -> new Stage());
        // Given without extension: the workbook is then looked for at this path plus ".xls".
        File file = dir.resolve("export").toFile();

        // run() is called directly, so the export has finished on this thread before the file is
        // opened.
        new ExcelExporter(null, arc, flags, tpb, stage, new ProgressBar(), new Label(), file).run();

        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file.getPath() + ".xls"))) {
            List<String> sheets = new ArrayList<>();
            book.sheetIterator().forEachRemaining(s -> sheets.add(s.getSheetName()));
            // Only the three blocks flagged true appear, under these sheet names and in this
            // order.
            assertEquals(List.of("Смешанный архив", "Изменения уставок", "Защиты"), sheets);
            Sheet mixed = book.getSheet("Смешанный архив");
            // getLastRowNum is zero-based, so 8 means nine rows: a header in row 0 and records in
            // rows 1 to 8.
            assertEquals(8, mixed.getLastRowNum());
            assertEquals("Ток", mixed.getRow(0).getCell(3).getStringCellValue());
            // Row 1 holds the first record's value under the "Ток" header in column 3;
            // getStringCellValue only works because the value was written as text.
            assertEquals("12.3", mixed.getRow(1).getCell(3).getStringCellValue());
            assertEquals("Останов: Перегрузка", mixed.getRow(3).getCell(2).getStringCellValue());
            // A header plus a single settings-change row.
            assertEquals(1, book.getSheet("Изменения уставок").getLastRowNum());
        }

        // a file that can't be written is reported
        new ExcelExporter(null, arc, flags, tpb, stage, new ProgressBar(), new Label(), dir.resolve("no/export").toFile()).run();
        // Waits for the error dialog raised for the folder that does not exist and closes it,
        // failing after about ten seconds if none appears.
        TestSupport.answer("Ok");
    }

    @Test
    void reportFailureIsShown() throws Exception {
        Archive arc = TestSupport.open(TestSupport.SAMPLE);
        // Removing the title template from the program folder makes report generation fail;
        // resetHome in finally puts it back for later tests.
        Files.delete(TestSupport.HOME.resolve("Report/Title.jrxml"));
        // The stage is shown so the test can see the failure close it.
        Stage stage = fx(() -> {
            Stage s = new Stage();
            s.setScene(new javafx.scene.Scene(new Label()));
            s.show();
            return s;
        });
        try {
            // start() runs the generator off this thread; answer then waits for its error dialog.
            new ReportGenerator(arc, true, true, new ProgressBar(), stage, new Label()).start();
            TestSupport.answer("Ok");
            // Once the error is acknowledged, the stage passed in is no longer showing.
            assertFalse(fx(stage::isShowing));
        } finally {
            TestSupport.resetHome();
        }
    }

    /**
     * Calls a private no-argument page builder of the generator and returns the filled print.
     */
    private JasperPrint print(ReportGenerator generator, String method) throws Exception {
        Method m = ReportGenerator.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return (JasperPrint) m.invoke(generator);
    }

    @Test
    @SuppressWarnings({ "deprecation", "unchecked" })
    void reportHasTitleSettingsAndArchiveWithNumberedPages(@TempDir Path dir) throws Exception {
        Archive arc = TestSupport.open(TestSupport.SAMPLE);
        ReportGenerator generator = new ReportGenerator(arc, true, true, new ProgressBar(), null, new Label());
        GeneratorPattern.generate(arc.getConfig());
        List<JasperPrint> prints = new ArrayList<>();
        prints.add(print(generator, "getTitle"));
        Method settings = ReportGenerator.class.getDeclaredMethod("getSetting");
        settings.setAccessible(true);
        // getSetting runs on the FX thread and returns a list; the title, the settings and the
        // archive make four prints, so the settings part yields two.
        prints.addAll(fx(() -> (ArrayList<JasperPrint>) settings.invoke(generator)));
        prints.add(print(generator, "getMeasure"));
        assertEquals(4, prints.size());

        // numbered as genReport numbers them, then exported as a PDF
        int total = prints.stream().mapToInt(p -> p.getPages().size()).sum();
        // total counts pages across every print, since all of them go into one PDF; for example,
        // prints of 1, 1, 1 and 2 pages give 5, and the placeholder on the third page then reads
        // "Страница 3 из 5".
        int page = 1;
        for (JasperPrint p : prints)
            for (net.sf.jasperreports.engine.JRPrintPage jpp : p.getPages()) {
                // Any text element whose value is the literal PageProperty is the page-number
                // placeholder and gets its text replaced; page advances once per page, whether or
                // not a placeholder was found.
                for (net.sf.jasperreports.engine.JRPrintElement e : jpp.getElements())
                    if (e instanceof net.sf.jasperreports.engine.JRPrintText
                            && "PageProperty".equals(((net.sf.jasperreports.engine.JRPrintText) e).getValue()))
                        ((net.sf.jasperreports.engine.JRPrintText) e).setText("Страница " + page + " из " + total);
                page++;
            }
        File pdf = dir.resolve("report.pdf").toFile();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            JRExporter exporter = new JRPdfExporter();
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
            // With JASPER_PRINT_LIST set, the prints are written into one PDF in list order.
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, prints);
            exporter.exportReport();
        }

        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs 1..getNumberOfPages inclusive.
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
        String all = text.toString();
        // Each check passes the full extracted text as its message, so a failure shows what the
        // PDF held.
        assertTrue(all.contains("СУ-1234"), all);
        assertTrue(all.contains("Уставка тока перегрузки"), all);
        assertTrue(all.contains("Режим пуска") && all.contains("Автоматический"), all);
        assertTrue(all.contains("12.3"), all);
        assertTrue(all.contains("Останов: Недогрузка"), all);
        // Checking the first and the last page numbers confirms that numbering spans all four
        // prints instead of restarting in each one.
        assertTrue(all.contains("Страница 1 из " + total), all);
        assertTrue(all.contains("Страница " + total + " из " + total), all);
    }
}
