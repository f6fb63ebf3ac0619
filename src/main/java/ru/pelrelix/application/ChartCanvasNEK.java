/*
 * Extends the JFreeChart JavaFX canvas with two interactions: showing the data coordinates under
 * the pointer, and zooming by dragging a rectangle. The constructor registers showValues for mouse
 * moves and a ZoomHandler as a mouse handler. ZoomHandler stores the press point and the data
 * area, asks the parent ChartViewerNEK to draw or hide the rectangle, and on release converts the
 * rectangle to axis ranges. The canvas must sit directly inside a ChartViewerNEK, because the
 * handler casts getParent() to that type.
 */
package ru.pelrelix.application;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.interaction.AbstractMouseHandlerFX;
import org.jfree.chart.plot.XYPlot;

import ru.pelrelix.Parameters.SettingGraph;

/**
 * Холст графика: показывает текущие значения X и Y под мышью и масштабирует
 * график выделением области мышью. Масштаб по X применяется ко всем графикам
 * вида (arr), чтобы их оси времени совпадали.
 */
public class ChartCanvasNEK extends ChartCanvas {

    /**
     * These viewers all receive the same X range on zoom, keeping their time axes aligned.
     */
    private final ArrayList<ChartViewerNEK> arr;
    /**
     * The zoomX and zoomY flags are read on every drag and release, so changing them takes effect
     * on the next gesture.
     */
    private final SettingGraph saveUI;
    private final Label labX;
    private final Label labY;
    private final ChartType chartType;

    public ChartCanvasNEK(JFreeChart chart, ArrayList<ChartViewerNEK> arr, SettingGraph saveUI,
            Label labX, Label labY, ChartType chartType) {
        super(chart);
        this.arr = arr;
        this.saveUI = saveUI;
        this.labX = labX;
        this.labY = labY;
        this.chartType = chartType;
        addMouseHandler(new ZoomHandler());
        addEventHandler(MouseEvent.MOUSE_MOVED, this::showValues);
    }

    /**
     * Выводит значения точки под мышью: X в формате оси вида, Y числом.
     */
    private void showValues(MouseEvent e) {
        // findDataArea gives null outside the plot area; the labels then keep their last values.
        Rectangle2D dataArea = findDataArea(new Point2D.Double(e.getX(), e.getY()));
        if (dataArea == null)
            return;
        XYPlot plot = getChart().getXYPlot();
        double x = plot.getDomainAxis().java2DToValue(e.getX(), dataArea, plot.getDomainAxisEdge());
        double y = plot.getRangeAxis().java2DToValue(e.getY(), dataArea, plot.getRangeAxisEdge());
        String text;
        switch (chartType) {
            case FATS_TREND:
                // X is taken as milliseconds and shown as seconds and milliseconds: x = 1234 gives
                // "01:234".
                text = new SimpleDateFormat("ss:SSS").format(new Date((long) x));
                break;
            case TREND_ALL:
                text = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date((long) x));
                break;
            default:
                // X is shown as seconds with one decimal; the separator follows the default
                // locale.
                text = String.format("%.1f с", x);
        }
        labX.setText("X: " + text);
        labY.setText("Y: " + String.format("%.2f", y));
    }

    /**
     * Масштабирование выделением: рамку рисует родительский ChartViewerNEK,
     * оси меняются по флажкам X и Y вида (SettingGraph.zoomX, zoomY).
     */
    private class ZoomHandler extends AbstractMouseHandlerFX {

        private Point2D start;
        private Rectangle2D dataArea;

        ZoomHandler() {
            // The four false flags mean no modifier key is needed to start this handler.
            super("zoomNEK", false, false, false, false);
        }

        @Override
        public void handleMousePressed(ChartCanvas canvas, MouseEvent e) {
            start = new Point2D.Double(e.getX(), e.getY());
            // A press outside the data area ends the gesture at once, so drag and release, which
            // need dataArea, are not run.
            dataArea = findDataArea(start);
            if (dataArea == null)
                clearLiveHandler();
        }

        @Override
        public void handleMouseDragged(ChartCanvas canvas, MouseEvent e) {
            // With neither axis enabled for zooming, no rectangle is drawn.
            if (!(saveUI.zoomX || saveUI.zoomY))
                return;
            Rectangle2D r = selection(e);
            ((ChartViewerNEK) getParent()).showZoomRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }

        @Override
        public void handleMouseReleased(ChartCanvas canvas, MouseEvent e) {
            clearLiveHandler();
            ((ChartViewerNEK) getParent()).hideZoomRectangle();
            Rectangle2D r = selection(e);
            // A selection under 2 pixels in both directions is treated as a click and changes
            // nothing.
            if (r.getWidth() < 2 && r.getHeight() < 2)
                return;
            XYPlot plot = getChart().getXYPlot();
            if (saveUI.zoomX && r.getWidth() >= 2) {
                // The X range is applied to the domain axis of every viewer in arr, but the Y
                // range below only to this chart.
                double lower = plot.getDomainAxis().java2DToValue(r.getMinX(), dataArea, plot.getDomainAxisEdge());
                double upper = plot.getDomainAxis().java2DToValue(r.getMaxX(), dataArea, plot.getDomainAxisEdge());
                for (ChartViewerNEK viewer : arr)
                    viewer.getChart().getXYPlot().getDomainAxis().setRange(lower, upper);
            }
            if (saveUI.zoomY && r.getHeight() >= 2) {
                // Java2D y grows downwards, so the bottom edge (MaxY) gives the lower axis value
                // and the top edge gives the upper one.
                double lower = plot.getRangeAxis().java2DToValue(r.getMaxY(), dataArea, plot.getRangeAxisEdge());
                double upper = plot.getRangeAxis().java2DToValue(r.getMinY(), dataArea, plot.getRangeAxisEdge());
                plot.getRangeAxis().setRange(lower, upper);
            }
        }

        /**
         * Выделенная область внутри области данных; по оси, которую нельзя масштабировать,
         * она занимает всю область данных.
         */
        private Rectangle2D selection(MouseEvent e) {
            // The pointer is clamped to the data area: with an area from 50 to 450, a start at 300
            // and the pointer at 500, x becomes 450 and the selection spans 300 to 450.
            double x = Math.max(dataArea.getMinX(), Math.min(e.getX(), dataArea.getMaxX()));
            double y = Math.max(dataArea.getMinY(), Math.min(e.getY(), dataArea.getMaxY()));
            double x0 = saveUI.zoomX ? Math.min(start.getX(), x) : dataArea.getMinX();
            double x1 = saveUI.zoomX ? Math.max(start.getX(), x) : dataArea.getMaxX();
            double y0 = saveUI.zoomY ? Math.min(start.getY(), y) : dataArea.getMinY();
            double y1 = saveUI.zoomY ? Math.max(start.getY(), y) : dataArea.getMaxY();
            return new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
        }
    }
}
