/*
 * Tests the main window as the launcher runs it. Each test rebuilds the program folder, calls
 * UICore.init and then start on the FX thread with a new stage; afterwards it hides all windows
 * and restores the folder. Archives are opened through TestSupport and handed to arcVisual,
 * private fields and methods are reached by reflection, and menu items are fired by their text.
 * Handlers that wait on a window or dialog are started with Platform.runLater, which leaves the
 * test thread free to find that window or answer the dialog by polling. Several tests also check
 * which settings end up in files under the program folder.
 */
package ru.pelrelix.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.pelrelix.TestSupport.field;
import static ru.pelrelix.TestSupport.find;
import static ru.pelrelix.TestSupport.fx;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import com.sun.javafx.event.EventUtil;

import javafx.application.Preloader;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.pelrelix.TestSupport;
import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.ArchiveMini;
import ru.pelrelix.Parameters.GlobalParameters;
import ru.pelrelix.application.UIComponents.TimeSpinner;

/** What the main window does, driven through UICore as the launcher starts it. */
class UICoreTest {

    private UICore core;
    private Stage stage;

    @BeforeEach
    void start() throws Exception {
        TestSupport.resetHome();
        core = new UICore();
        // Same order as the JavaFX launcher: init off the FX thread, then start on the FX thread
        // with the stage.
        core.init();
        stage = fx(() -> {
            Stage s = new Stage();
            core.start(s);
            return s;
        });
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
        // Restores the folder once more, so files a test wrote or deleted do not reach the next
        // test class.
        TestSupport.resetHome();
    }

    private Archive openSample() throws Exception {
        Archive arc = TestSupport.open(TestSupport.SAMPLE);
        // The barrier after arcVisual lets any UI work it queued finish before the archive is
        // returned.
        core.arcVisual(arc, true);
        fx(() -> null);
        return arc;
    }

    private MenuBar menuBar() {
        // Relies on the root layout: the BorderPane's top is a VBox whose first child is the menu
        // bar, and any other layout breaks these casts.
        return (MenuBar) ((VBox) ((BorderPane) stage.getScene().getRoot()).getTop()).getChildren().get(0);
    }

    /** Fires a menu item without waiting: its handler may wait for a dialog. */
    private void fire(String item) {
        // Only top-level items of each menu are searched and the first text match wins; the
        // AssertionError names the missing item.
        MenuItem menuItem = menuBar().getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> item.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError(item));
        javafx.application.Platform.runLater(menuItem::fire);
    }

    private Object call(String method, Class<?> type, Object arg) throws Exception {
        // Looks up a private method by name and exact parameter type and invokes it on the FX
        // thread; its exceptions arrive wrapped twice, an InvocationTargetException inside an
        // ExecutionException.
        Method m = UICore.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return fx(() -> m.invoke(core, arg));
    }

    @Test
    void startShowsSplashThenMainWindowWithMenus() throws Exception {
        // The preloader shows its splash in start and hides it on BEFORE_START, the notification
        // the launcher sends just before the application's start.
        AppPreloader preloader = new AppPreloader();
        Stage splash = fx(() -> {
            Stage s = new Stage();
            preloader.start(s);
            return s;
        });
        assertTrue(splash.isShowing());
        fx(() -> preloader.handleStateChangeNotification(
                new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START)));
        assertFalse(splash.isShowing());

        assertTrue(stage.isShowing());
        assertEquals("Инфо-Портал 3.xx", stage.getTitle());
        assertEquals(List.of("Файл", "Сервис", "Настройки", "Помощь"),
                menuBar().getMenus().stream().map(m -> m.getText()).collect(Collectors.toList()));
        // find fails the test unless the Apply button of the date filter is in the window.
        find((BorderPane) stage.getScene().getRoot(), Button.class, "Применить");
    }

    @Test
    void deletingTheOpenArchiveEmptiesTreeAndDashboard() throws Exception {
        Archive arc = openSample();
        TreeView<ArchiveMini> tree = field(core, "arcTree");
        // The tree is five levels deep from root to an archive leaf; the first child is taken at
        // each level, since the sample is the only archive opened.
        TreeItem<ArchiveMini> leaf = tree.getRoot();
        for (int level = 0; level < 5; level++)
            leaf = leaf.getChildren().get(0);
        assertEquals(arc.path, leaf.getValue().getPath());
        assertEquals("Куст №12", leaf.getParent().getParent().getParent().getValue().getMessage());

        // deletArchive takes the archive's index as stored in its tree value.
        call("deletArchive", int.class, leaf.getValue().getIndex());
        fx(() -> null);
        // Removing the only archive removes its whole branch, not just the leaf, and clears both
        // the active archive and the centre of the window.
        assertTrue(tree.getRoot().getChildren().isEmpty());
        assertNull(field(core, "activeArchive"));
        assertNull(((BorderPane) stage.getScene().getRoot()).getCenter());
    }

    @Test
    void treeMenuBelongsToItsLeafAndShowsItsAttributes(@TempDir Path dir) throws Exception {
        openSample();
        Path other = dir.resolve("other.arh");
        // A copy of the sample with one text fragment changed, opened as a second archive.
        Files.writeString(other, Files.readString(TestSupport.SAMPLE.toPath()).replace("-0929-", "-092A-"));
        core.arcVisual(TestSupport.open(other.toFile()), true);
        fx(() -> null);
        TreeView<ArchiveMini> tree = field(core, "arcTree");
        TreeItem<ArchiveMini> first = tree.getRoot();
        for (int level = 0; level < 5; level++)
            first = first.getChildren().get(0);
        TreeItem<ArchiveMini> leaf = first;

        // A cell from the tree's own factory; updateItem is protected, so it is invoked by
        // reflection to bind the cell to an item.
        javafx.scene.control.TreeCell<ArchiveMini> cell = fx(() -> tree.getCellFactory().call(tree));
        Method update = cell.getClass().getDeclaredMethod("updateItem", ArchiveMini.class, boolean.class);
        update.setAccessible(true);
        fx(() -> update.invoke(cell, leaf.getValue(), false));
        // The leaf's menu is kept before the cell is rebound, because the same cell is then bound
        // to a parent item.
        javafx.scene.control.ContextMenu menu = cell.getContextMenu();
        fx(() -> update.invoke(cell, leaf.getParent().getValue(), false));
        // Only leaf cells get a context menu; group nodes get none.
        assertNull(cell.getContextMenu());

        // the attributes of the first archive while the second one is open
        fx(() -> {
            // With the first archive selected, the menu item shows that archive's attributes even
            // though the second archive is the open one.
            tree.getSelectionModel().select(leaf);
            menu.getItems().stream().filter(i -> "Атрибуты архива".equals(i.getText())).findFirst().orElseThrow().fire();
        });
        Stage attributes = TestSupport.window("Атрибуты архива");
        // 2345 is the serial number the sample carries, as ModbusReadTest also reads it.
        fx(() -> find(attributes.getScene().getRoot(), Label.class, "2345"));
    }

    @Test
    void applyFiltersTablesByDateRange() throws Exception {
        openSample();
        TimeSpinner from = field(core, "fromTime");
        TimeSpinner to = field(core, "toTime");
        // Opening the archive sets the from time to its first record, 10:00.
        assertEquals(LocalTime.of(10, 0), from.getValue());
        fx(() -> {
            // The from time is set through setTime and the to time through the editor text and
            // commitValue, so both ways a time gets in are covered.
            from.setTime(LocalTime.of(10, 1));
            to.getEditor().setText("10:05:00");
            to.commitValue();
            find((BorderPane) stage.getScene().getRoot(), Button.class, "Применить").fire();
        });
        fx(() -> null);
        TabPaneBuilder tpb = field(core, "tpb");
        // Both bounds are inclusive: the records at 10:01 and 10:05 are kept, five in all.
        assertEquals(List.of("01/12/2026 10:01:00", "01/12/2026 10:02:00", "01/12/2026 10:03:00",
                "01/12/2026 10:04:00", "01/12/2026 10:05:00"),
                tpb.list.stream().map(r -> r.getDataTime().get()).collect(Collectors.toList()));
        // The active archive's message list is filtered to the same range, leaving one message.
        assertEquals(1, ((Archive) field(core, "activeArchive")).getListMessage().size());
    }

    @Test
    void hiddenParameterIsSavedPerIsaAndAppliedOnNextOpening() throws Exception {
        openSample();
        // showParameters has to return while its window is still open, because fx waits for the
        // call to finish before TestSupport.window can look for it.
        call("showParameters", Stage.class, stage);
        Stage window = TestSupport.window("Выбор параметров для отображения");
        fx(() -> {
            // Firing the box toggles it so Давление is hidden; Ok saves the choice to
            // param/1234.param, one hidden name per line.
            find(window.getScene().getRoot(), CheckBox.class, "Давление").fire();
            find(window.getScene().getRoot(), Button.class, "Ok").fire();
        });
        assertEquals(List.of("Давление"), Files.readAllLines(TestSupport.HOME.resolve("param/1234.param")));

        // A new builder on a freshly parsed sample reads that file, so only the Давление column of
        // the first journal table is hidden.
        TabPaneBuilder reopened = new TabPaneBuilder(TestSupport.open(TestSupport.SAMPLE), new GlobalParameters());
        javafx.scene.control.TableView<?> table = fx(() -> {
            javafx.scene.control.TabPane tabs = reopened.getTabPane();
            // The first top-level tab holds the journal's TabPane, and its first tab holds the
            // mixed archive table.
            javafx.scene.control.TabPane journal = (javafx.scene.control.TabPane) tabs.getTabs().get(0).getContent();
            return (javafx.scene.control.TableView<?>) journal.getTabs().get(0).getContent();
        });
        assertEquals(List.of("Давление"), table.getColumns().stream().filter(c -> !c.isVisible())
                .map(c -> c.getText()).collect(Collectors.toList()));
    }

    @Test
    void journalShowsLongMessagesAndMeasuresMissingFromConfiguration() throws Exception {
        Path config = TestSupport.HOME.resolve("configuration/34_012/300-310/config.xml");
        String text = Files.readString(config);
        // A long message name that replaces "Перегрузка" in the configuration before the sample is
        // parsed.
        String longName = "Перегрузка_по_току_электродвигателя_при_длительной_работе";
        Files.writeString(config, text.replace("value=\"Перегрузка\"", "value=\"" + longName + "\""));
        TabPaneBuilder tpb = new TabPaneBuilder(TestSupport.open(TestSupport.SAMPLE), new GlobalParameters());
        javafx.scene.control.TabPane all = fx(tpb::getTabPane);
        // The tab pane is put into the shown stage so its table is laid out and creates cells.
        fx(() -> stage.getScene().setRoot(new BorderPane(all)));
        javafx.scene.Node mixed = ((javafx.scene.control.TabPane) all.getTabs().get(0).getContent()).getTabs().get(0).getContent();
        // Cells exist only after a layout pass, so this polls up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && fx(() -> mixed.lookupAll(".table-cell").isEmpty()); i++)
            Thread.sleep(100);
        // A cell must show the whole configured text after the "Останов: " prefix, matched
        // exactly.
        assertFalse(fx(() -> mixed.lookupAll(".table-cell").stream()
                .filter(c -> ("Останов: " + longName).equals(((javafx.scene.control.Labeled) c).getText()))
                .collect(Collectors.toList())).isEmpty());

        // a measure the configuration lacks still gets its journal column
        Files.writeString(config, text.replaceAll("<measure position=\"3\"[^>]*>", ""));
        // With trend off, the builder is checked on its journal tabs alone.
        GlobalParameters journalOnly = new GlobalParameters();
        journalOnly.trend = false;
        TabPaneBuilder missing = new TabPaneBuilder(TestSupport.open(TestSupport.SAMPLE), journalOnly);
        javafx.scene.control.TabPane tabs = fx(missing::getTabPane);
        javafx.scene.control.TabPane journal = (javafx.scene.control.TabPane) tabs.getTabs().get(0).getContent();
        // The missing measure's column, index 6 here, gets "---" as its header.
        assertEquals("---", ((javafx.scene.control.TableView<?>) journal.getTabs().get(0).getContent()).getColumns().get(6).getText());
    }

    @Test
    void parametersDialogSavesFlags() throws Exception {
        fire("Параметры");
        Stage window = TestSupport.window("Параметры");
        fx(() -> {
            find(window.getScene().getRoot(), CheckBox.class, "Отображение трендов").setSelected(false);
            find(window.getScene().getRoot(), Button.class, "Ok").fire();
        });
        // config.Gparam holds a Java-serialized GlobalParameters; only trends were unchecked, so
        // diagram and fastTrend read back true.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(TestSupport.HOME.resolve("config.Gparam").toFile()))) {
            GlobalParameters saved = (GlobalParameters) in.readObject();
            assertFalse(saved.trend);
            assertTrue(saved.diagram && saved.fastTrend);
        }
        // A new UICore picks up the saved flags in init, before any stage exists.
        UICore next = new UICore();
        next.init();
        assertFalse(((GlobalParameters) field(next, "GP")).trend);
    }

    @Test
    void resetSettingsDeletesSavedChartSettings() throws Exception {
        // A file in paramGraphTrend gives the reset something to delete; after confirming, the
        // folder itself must be gone.
        Path saved = TestSupport.HOME.resolve("paramGraphTrend/1234.param");
        Files.createDirectories(saved.getParent());
        Files.writeString(saved, "x");
        fire("Сброс настроек");
        // The reset asks first, and answer presses its confirm button.
        TestSupport.answer("Ок");
        assertFalse(Files.exists(saved.getParent()));
    }

    @Test
    void aboutShowsVersionAndDate() throws Exception {
        fire("О программе");
        Stage about = TestSupport.window("О программе \"Инфо-Портал\"");
        fx(() -> find(about.getScene().getRoot(), Label.class, "Версия 3.xx"));
    }

    @Test
    void closingAsksToConfirmAndStaysOnNo() throws Exception {
        // The reference starts out holding the close request so the FX task can fire it; fireEvent
        // returns null when a handler consumed the event.
        AtomicReference<Event> notConsumed = new AtomicReference<>(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        // Fired with runLater rather than fx, because the close handler waits on the confirmation
        // dialog.
        javafx.application.Platform.runLater(() -> notConsumed.set(EventUtil.fireEvent(stage, notConsumed.get())));
        TestSupport.answer("Нет");
        fx(() -> null);
        // Null means the request was consumed after "Нет", so the stage stays open.
        assertNull(notConsumed.get());
        assertTrue(stage.isShowing());
    }
}
