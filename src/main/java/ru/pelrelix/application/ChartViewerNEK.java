/*
 * Wraps a chart canvas in a resizable JavaFX region, with a translucent zoom rectangle drawn over
 * it and a right-click menu that saves the chart as an image or document file. The full
 * constructors build the canvas from the chart, the shared viewer list, the graph settings, two
 * labels and a chart type. The region keeps the canvas sized to itself on every layout pass, and
 * each export uses the region's current size in pixels. Tooltips on the canvas are switched off
 * while the menu is open and back on when it closes.
 */
package ru.pelrelix.application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.util.Args;
import org.jfree.chart.util.ExportUtils;

import ru.pelrelix.Parameters.SettingGraph;

public class ChartViewerNEK extends Region{
    
    /**
     * Set only by the one-argument constructor; the full constructors hand their list straight to
     * the canvas instead.
     */
    ArrayList<ChartViewerNEK> arr;
    
    /**
     * Leaves the canvas, zoom rectangle and menu unset, so only the full constructors give a
     * viewer that can lay out or export.
     */
    public ChartViewerNEK(ArrayList<ChartViewerNEK> arr) {
        this.arr = arr;
    }   

    private ChartCanvasNEK canvas;
    private Rectangle zoomRectangle;
    private ContextMenu contextMenu;

    public ChartViewerNEK(JFreeChart chart, ArrayList<ChartViewerNEK> arr,
            boolean contextMenuEnabled, SettingGraph saveUI, 
            Label labX, Label labY, ChartType chartType) {
        // Delegates with useBuffer set to false.
        this(chart, arr, contextMenuEnabled, false, saveUI, labX, labY, chartType);
    }

    public ChartViewerNEK(JFreeChart chart, ArrayList<ChartViewerNEK> arr,
            boolean contextMenuEnabled, boolean useBuffer,
            SettingGraph saveUI, Label labX, Label labY, ChartType chartType) {

        // Child order matters: the canvas is added first and the zoom rectangle second, so the
        // rectangle draws above the chart.
        canvas = new ChartCanvasNEK(chart,arr, saveUI, labX, labY, chartType);
        canvas.setTooltipEnabled(true);
        setFocusTraversable(true);
        getChildren().add(canvas);

        // Blue at 25% opacity lets the chart show through the selection. Unmanaged means
        // layoutChildren leaves its position and size to showZoomRectangle, and it stays hidden
        // until that is called.
        zoomRectangle = new Rectangle(0, 0, new Color(0.0f, 0.0f, 1.0f, 0.25f));
        zoomRectangle.setManaged(false);
        zoomRectangle.setVisible(false);
        getChildren().add(zoomRectangle);

        this.contextMenu = createContextMenu();
        setOnContextMenuRequested(
                (ContextMenuEvent event) -> {
                    // The menu opens at the click's screen coordinates, owned by the window of
                    // this region's scene.
                    contextMenu.show(getScene().getWindow(), event.getScreenX(),
                            event.getScreenY());
                });

        // Disabling tooltips while the menu is up keeps a chart tooltip from popping over the
        // menu; the hiding handler below restores them.
        contextMenu.setOnShowing((WindowEvent e) -> {
            getCanvas().setTooltipEnabled(false);
        });
        contextMenu.setOnHiding((WindowEvent e) -> {
            getCanvas().setTooltipEnabled(true);
        });
    }

    public JFreeChart getChart() {
        return this.canvas.getChart();
    }

    public void setChart(JFreeChart chart) {
        // Null is rejected with an IllegalArgumentException before the canvas sees it.
        Args.nullNotPermitted(chart, "chart");
        this.canvas.setChart(chart);
    }

    public ChartCanvas getCanvas() {
        return this.canvas;
    }

    public ContextMenu getContextMenu() {
        return this.contextMenu;
    }

    public ChartRenderingInfo getRenderingInfo() {
        return getCanvas().getRenderingInfo();
    }

    public Paint getZoomFillPaint() {
        return zoomRectangle.getFill();
    }

    public void setZoomFillPaint(Paint paint) {
        this.zoomRectangle.setFill(paint);
    }

    @Override
    protected void layoutChildren() {
        // A canvas does not resize itself, so the region's width and height are copied onto it on
        // each pass; without this the chart would stay at its first drawn size.
        super.layoutChildren();
        this.canvas.setLayoutX(0);
        this.canvas.setLayoutY(0);
        this.canvas.setWidth(getWidth());
        this.canvas.setHeight(getHeight());
    }

    public void addChartMouseListener(ChartMouseListenerFX listener) {
        // Null listeners are rejected here; otherwise the call passes straight to the canvas.
        Args.nullNotPermitted(listener, "listener");
        this.canvas.addChartMouseListener(listener);
    }

    public void removeChartMouseListener(ChartMouseListenerFX listener) {
        Args.nullNotPermitted(listener, "listener");
        this.canvas.removeChartMouseListener(listener);
    }

    private ContextMenu createContextMenu() {
        ContextMenu menu = new ContextMenu();
        // Auto-hide closes the menu when the user clicks outside it.
        menu.setAutoHide(true);
        Menu save = new Menu("Сохранить как");

        MenuItem exportToPNG = new MenuItem("PNG...");
        exportToPNG.setOnAction(e -> handleExportToPNG());        
        save.getItems().add(exportToPNG);
        {
            MenuItem exportToJPEG = new MenuItem("JPEG...");
            exportToJPEG.setOnAction(e -> handleExportToJPEG());
            save.getItems().add(exportToJPEG);
        }
        // PDF and SVG entries appear only when the matching optional export library is on the
        // class path; PNG and JPEG are always offered.
        if (ExportUtils.isOrsonPDFAvailable()) {
            MenuItem exportToPDF = new MenuItem("PDF...");
            exportToPDF.setOnAction(e -> handleExportToPDF());
            save.getItems().add(exportToPDF);
        }
        if (ExportUtils.isJFreeSVGAvailable()) {
            MenuItem exportToSVG = new MenuItem("SVG...");
            exportToSVG.setOnAction(e -> handleExportToSVG());
            save.getItems().add(exportToSVG);
        }
        menu.getItems().add(save);
        return menu;
    }

    private void handleExportToPDF() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export to PDF");
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                "Portable Document Format (PDF)", "*.pdf");
        chooser.getExtensionFilters().add(filter);
        // A null file means the dialog was cancelled, so nothing is written. The size is the
        // region's current width and height truncated to ints, e.g. 640.7 by 480.2 gives 640 by
        // 480.
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            ExportUtils.writeAsPDF(this.canvas.getChart(), (int) getWidth(), (int) getHeight(), file);
        }
    }

    private void handleExportToSVG() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export to SVG");
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                "Scalable Vector Graphics (SVG)", "*.svg");
        chooser.getExtensionFilters().add(filter);
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            ExportUtils.writeAsSVG(this.canvas.getChart(), (int) getWidth(), (int) getHeight(), file);
        }
    }

    private void handleExportToPNG() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Экспорт в PNG");
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                "Portable Network Graphics (PNG)", "*.png");
        chooser.getExtensionFilters().add(filter);
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            try {
                ExportUtils.writeAsPNG(this.canvas.getChart(),
                        (int) getWidth(), (int) getHeight(), file);
            } catch (IOException ex) {
                // The checked IOException is rethrown unchecked because the menu action lambda
                // cannot throw it.
                throw new RuntimeException(ex);
            }
        }
    }

    private void handleExportToJPEG() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Экспорт в JPEG");
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                "JPEG", "*.jpg");
        chooser.getExtensionFilters().add(filter);
        // Same flow as PNG, writing a JPEG at the region's current size; cancelling writes
        // nothing.
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            try {
                ExportUtils.writeAsJPEG(this.canvas.getChart(),
                        (int) getWidth(), (int) getHeight(), file);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Coordinates are in this region's space; the rectangle stays visible until hideZoomRectangle
     * is called.
     */
    public void showZoomRectangle(double x, double y, double w, double h) {
        this.zoomRectangle.setX(x);
        this.zoomRectangle.setY(y);
        this.zoomRectangle.setWidth(w);
        this.zoomRectangle.setHeight(h);
        this.zoomRectangle.setVisible(true);
    }

    public void hideZoomRectangle() {
        this.zoomRectangle.setVisible(false);
    }
}
