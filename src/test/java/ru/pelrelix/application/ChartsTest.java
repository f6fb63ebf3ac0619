/*
 * Drives the chart views on the sample archive: the all-trends view with its shared time axis,
 * start trends picked from a table, and alarm tabs. Tests fire synthetic mouse events at chart
 * canvases and click check boxes. Each test gets a fresh program folder, a fresh Main.stage and a
 * newly opened archive, and every window is hidden afterwards. Charts are shown in a stage and
 * laid out before events are sent, because the zoom gestures are placed from the plot's data area
 * in the last rendering info.
 */
package ru.pelrelix.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.pelrelix.TestSupport.find;
import static ru.pelrelix.TestSupport.fx;

import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jfree.data.Range;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.pelrelix.Main;
import ru.pelrelix.TestSupport;
import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Parameters.SettingGraph;

class ChartsTest {

    private Archive arc;

    @BeforeEach
    void open() throws Exception {
        // Restores the program folder, which the alarm test edits.
        TestSupport.resetHome();
        Main.stage = fx(() -> {
            Stage s = new Stage();
            s.setHeight(800);
            return s;
        });
        arc = TestSupport.open(TestSupport.SAMPLE);
    }

    @AfterEach
    void close() throws Exception {
        // The window list is copied first, because hiding a window removes it from the live list
        // being iterated.
        fx(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
    }

    /**
     * Layout is forced right after showing, so sizes and rendering info are in place when mouse
     * positions are computed.
     */
    private static void show(Parent root) throws Exception {
        fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1000, 700));
            stage.show();
            root.applyCss();
            root.layout();
        });
    }

    /**
     * Scene and screen coordinates are both set to x, y; the primary button counts as held for
     * every event type except a move, so press, drag and release form one drag gesture.
     */
    private static void mouse(Node target, javafx.event.EventType<MouseEvent> type, double x, double y) {
        target.fireEvent(new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false,
                type != MouseEvent.MOUSE_MOVED, false, false, false, false, false, null));
    }

    /**
     * Only direct children are checked; charts nested deeper are not counted.
     */
    private static List<ChartViewerNEK> viewers(Parent root) {
        return root.getChildrenUnmodifiable().stream().filter(n -> n instanceof ChartViewerNEK)
                .map(n -> (ChartViewerNEK) n).collect(Collectors.toList());
    }

    @Test
    void zoomOnOneChartSetsDomainOfEveryChartOfTheView() throws Exception {
        SettingGraph ui = new SettingGraph(arc.ISA);
        // a removal from an empty choice adds nothing
        ui.putTrend("Напряжение", false);
        for (String name : List.of("Ток", "Давление")) {
            ui.putTrend(name, true);
            ui.addColor(name, "FF0000");
        }
        // With only zoomX set, a drag may change the time axis but not the value axis.
        ui.zoomX = true;
        Label labX = new Label();
        Label labY = new Label();
        VBox box = new VBox();
        TabTrendAllGraph graph = new TabTrendAllGraph(arc, ui, labX, labY);
        // update fills the box with one ChartViewerNEK per chosen trend, two here.
        fx(() -> graph.update(box));
        show(box);
        List<ChartViewerNEK> charts = viewers(box);
        assertEquals(2, charts.size());
        ChartViewerNEK first = charts.get(0);
        Range rangeBefore = first.getChart().getXYPlot().getRangeAxis().getRange();
        Range domainBefore = first.getChart().getXYPlot().getDomainAxis().getRange();

        // The move to the centre drives the cursor labels. The press sits a quarter of the data
        // area's width in from the left and the release at its centre, so the selection spans a
        // quarter of the width. The domain must therefore shrink to about a quarter, checked as
        // under a third; the 10 px vertical move does not matter with X zoom only.
        fx(() -> {
            Rectangle2D area = first.getRenderingInfo().getPlotInfo().getDataArea();
            double y = area.getCenterY();
            mouse(first.getCanvas(), MouseEvent.MOUSE_MOVED, area.getCenterX(), y);
            mouse(first.getCanvas(), MouseEvent.MOUSE_PRESSED, area.getMinX() + area.getWidth() / 4, y);
            mouse(first.getCanvas(), MouseEvent.MOUSE_DRAGGED, area.getCenterX(), y + 10);
            mouse(first.getCanvas(), MouseEvent.MOUSE_RELEASED, area.getCenterX(), y + 10);
        });
        // The centre of the data area falls in the 10:0x minutes of the sample, shown after the
        // "X: " prefix.
        assertTrue(labX.getText().startsWith("X: 01.12.2026 10:0"), labX.getText());
        assertTrue(labY.getText().startsWith("Y: "), labY.getText());

        Range domain = first.getChart().getXYPlot().getDomainAxis().getRange();
        assertNotEquals(domainBefore, domain);
        assertTrue(domain.getLength() < domainBefore.getLength() / 3);
        // The second chart gets exactly the same domain although it received no events, so a zoom
        // on one chart is applied to every chart of the view.
        assertEquals(domain, charts.get(1).getChart().getXYPlot().getDomainAxis().getRange());
        assertEquals(rangeBefore, first.getChart().getXYPlot().getRangeAxis().getRange());

        // Y only: the range of that chart alone changes, the time axis stays
        ui.zoomX = false;
        ui.zoomY = true;
        fx(() -> {
            Rectangle2D area = first.getRenderingInfo().getPlotInfo().getDataArea();
            // A vertical drag from 5 px below the top of the data area to its centre selects
            // roughly the upper half of the value axis.
            mouse(first.getCanvas(), MouseEvent.MOUSE_PRESSED, area.getCenterX(), area.getMinY() + 5);
            mouse(first.getCanvas(), MouseEvent.MOUSE_RELEASED, area.getCenterX(), area.getCenterY());
        });
        assertEquals(domain, first.getChart().getXYPlot().getDomainAxis().getRange());
        assertNotEquals(rangeBefore, first.getChart().getXYPlot().getRangeAxis().getRange());
        // Y zoom stays on that one chart and leaves the shared time axis where the X zoom put it.
        assertEquals(domain, charts.get(1).getChart().getXYPlot().getDomainAxis().getRange());
    }

    @Test
    void clickingAStartDrawsItsTrends() throws Exception {
        TrendGraph trends = new TrendGraph(arc);
        // The start-trend content is a BorderPane with the start table on the left and the charts'
        // VBox in the centre.
        BorderPane pane = fx(() -> (BorderPane) trends.getStartTrend().getContent());
        show(pane);
        @SuppressWarnings("unchecked")
        TableView<ru.pelrelix.Archive.StartTrendArr> table = (TableView<ru.pelrelix.Archive.StartTrendArr>) pane.getLeft();
        assertEquals(List.of("Останов: Перегрузка", "Останов: Недогрузка"),
                table.getItems().stream().map(s -> s.name).collect(Collectors.toList()));
        fx(() -> {
            find(pane, CheckBox.class, "Ток").fire();
            // Table rows exist only after layout, hence the lookup after show; row 0 is the first
            // listed stop.
            TableRow<?> row = (TableRow<?>) table.lookupAll(".table-row-cell").stream()
                    .filter(n -> ((TableRow<?>) n).getIndex() == 0).findFirst().orElseThrow();
            // A primary click at (5, 5) inside that row is what makes the checked trend draw for
            // that start.
            mouse(row, MouseEvent.MOUSE_CLICKED, 5, 5);
        });
        List<ChartViewerNEK> charts = viewers((VBox) pane.getCenter());
        assertEquals(1, charts.size());
        // the start at 10:02 with the records at 10:03 and 10:05 (60 and 180 s after it)
        assertEquals(2, charts.get(0).getChart().getXYPlot().getDataset().getItemCount(0));
    }

    @Test
    void alarmTabsShowEachRecordWithItsCharts() throws Exception {
        FastTrendTabs alarms = new FastTrendTabs(arc);
        BorderPane content = fx(alarms::getContent);
        show(content);
        // One tab per alarm record, titled with its time.
        assertEquals(List.of("01/12/2026 10:02:00", "01/12/2026 10:06:00"),
                alarms.tabs.stream().map(t -> t.getText()).collect(Collectors.toList()));
        BorderPane first = (BorderPane) alarms.tabs.get(0).getContent();
        // The first alarm's table lists eight readings, and the chart for a checked channel plots
        // the same eight points.
        assertEquals(8, ((TableView<?>) first.getLeft()).getItems().size());
        // The check box is searched from the whole content, so the first match in tree order is
        // the one fired.
        fx(() -> find(content, CheckBox.class, "Ток аварии").fire());
        List<ChartViewerNEK> charts = viewers((VBox) first.getCenter());
        assertEquals(1, charts.size());
        assertEquals(8, charts.get(0).getChart().getXYPlot().getDataset().getItemCount(0));

        // with no saved settings, a channel missing from the configuration leaves the tab buildable
        Files.delete(TestSupport.HOME.resolve("paramGraphTrend/1234.paramFast"));
        Path config = TestSupport.HOME.resolve("configuration/34_012/300-310/config.xml");
        // The regex removes that channel's fast tag up to its first '>', which is the whole
        // element when the tag is self-closing.
        Files.writeString(config, Files.readString(config).replaceAll("<fast name=\"Напряжение аварии\"[^>]*>", ""));
        FastTrendTabs missing = new FastTrendTabs(TestSupport.open(TestSupport.SAMPLE));
        // find throws if the other channel's check box is missing, so reaching the end means the
        // tab was built.
        find(fx(missing::getContent), CheckBox.class, "Ток аварии");
    }

    @Test
    void format22ReadingsFromTheUpperHalfAreNegative() {
        // Raw 65530 in format 22 must read as -0.5 in each of the three chart classes, which each
        // have their own getRepresentation; the three calls check that they agree.
        assertEquals(-0.5, TabTrendAllGraph.getRepresentation(65530, 22));
        assertEquals(-0.5, StartTrendGraph.getRepresentation(65530, 22));
        assertEquals(-0.5, FastTrendGraph.getRepresentation(65530, 22));
    }
}
