/*
 * Builds one line chart per fast channel that the graph settings mark for display, filled with
 * samples from a chosen archive record, and places viewers for the visible trends into a vertical
 * pane. update must run before updateSize, since it creates the viewer list that updateSize walks;
 * updateColor restyles the charts update stored, keyed by channel name. Raw sample words pass
 * through getRepresentation before plotting, and the x value of each point is its sample index
 * times the configured fast record time.
 */
package ru.pelrelix.application;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Main;
import ru.pelrelix.Parameters.SettingGraph;

/**
 * заполнение галки Графики + трендов + удаление галки
 */
public class FastTrendGraph {

    private Archive arc;
    private SettingGraph saveUI;
    private Label textX;
    private Label textY;
    
    /**
     * Charts from the latest update, keyed by channel name; a later channel with the same name
     * replaces the earlier one.
     */
    private HashMap<String,JFreeChart> arrSwingNode;
    private final double SCALE_DELTA = 1.1;
    /**
     * Index of the archive record whose fast samples are plotted.
     */
    private int arrInd = 0;

    /**
     * заполнение галки Графики + трендов + удаление галки
     * @param arc - хранилище архива
     * @param saveUI - хранилище галки
     */
    public FastTrendGraph(Archive arc, SettingGraph saveUI, 
            Label textX, Label textY,int arrInd) {
        this.arc = arc;
        this.saveUI = saveUI;
        this.textX = textX;
        this.textY = textY;
        this.arrInd = arrInd;
        
        arrSwingNode = new HashMap<>();
    }
    
    public void updateSize(int size) {
        for(ChartViewerNEK view: arrCharts){
            // Each minimum height is the stage height less 190 pixels, split evenly among the
            // visible trends; a 790-pixel stage with 3 trends gives 200 each.
            view.setMinHeight((Main.stage.getHeight()-190)/saveUI.getSizeVisibleTrend());
        }
    }
    
    ArrayList<XYSeriesCollection> arrClear = new ArrayList<>();
    /**
     * Viewers from the last update in trend display order, replaced by a new list on every call
     * and passed to each viewer it holds.
     */
    ArrayList<ChartViewerNEK> arrCharts ;
    
    /**
     * Rebuilds from scratch: the pane, chart map and viewer list are cleared first so charts from
     * an earlier call do not linger.
     */
    public void update(VBox rootPane, int countGraph) {
        arrCharts = new ArrayList<>();
        rootPane.getChildren().clear();
        arrSwingNode.clear();
        // Lists are matched by position: channel i in the configured fast list must line up with
        // channel i in the archive record, and its name is the settings key.
        for (int i = 0; i < arc.getConfig().arrFast.size(); i++) { // заполнение данных
                boolean flag = false;
                // A failed settings lookup is printed and treated as not selected.
                try{
                    flag = saveUI.getFlagTrend(arc.getConfig().arrFast.get(i).name);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                if (flag) {
                    XYSeries series1;
                    // If building the series fails, the channel is skipped entirely.
                    try{
                     series1 = new XYSeries(arc.getConfig().arrFast.get(i).name);
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                        continue;
                    }

                    // Samples are read from the archive entry at arrInd.
                    for (int j = 0; j < arc.arrFast.get(arrInd).arrFast.get(i).value.size(); j++) {
                        // With a record time of 5 and four samples, the x values are 0, 5, 10 and
                        // 15; the date axis reads them as milliseconds.
                        series1.add(j * arc.getConfig().fastRecordTime,
                                getRepresentation(arc.arrFast.get(arrInd).arrFast.get(i).value.get(j),
                                        arc.getConfig().arrFast.get(i).format));
                    }
                            
                    XYSeriesCollection dataset = new XYSeriesCollection();
                    dataset.addSeries(series1); // добавленный на диаграму  
                    
                    // No title, no x label, the channel name as y label, no legend, tooltips on
                    // and no URLs.
                    JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", 
                            arc.getConfig().arrFast.get(i).name,
                            dataset, false, true, false);
                    XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
                    
                    // The color setting is parsed as a hex string, e.g. FF0000 gives red; a
                    // non-hex value throws NumberFormatException out of update. False skips the
                    // change event while the chart is not yet shown.
                    renderer.setSeriesPaint(0, new Color(Integer.parseInt(
                            saveUI.getColor(arc.getConfig().arrFast.get(i).name),16)),false);
                    
                    renderer.setDefaultShapesVisible(saveUI.Shape);
                    
                    XYPlot plot = chart.getXYPlot();
                    // The time series factory supplies a numeric range axis; integer tick units
                    // keep labels whole, and zero always stays in range.
                    NumberAxis axis1 = (NumberAxis)plot.getRangeAxis();
                    TickUnitSource units = NumberAxis.createIntegerTickUnits();
                    axis1.setStandardTickUnits(units);
                    axis1.setAutoRangeIncludesZero(true);
                    plot.setBackgroundPaint(new Color(255, 255, 255));
                    plot.setDomainGridlinePaint(new Color(0, 0, 0));
                    plot.setRangeGridlinePaint(new Color(0, 0, 0));        

                    plot.setRenderer(0, renderer);

                    // The override shows seconds and milliseconds of the x value, so 1500 reads as
                    // 01:500.
                    DateAxis axis = (DateAxis) plot.getDomainAxis();
                    axis.setDateFormatOverride(new SimpleDateFormat("ss:SSS"));
                    
                    // Pannable axes let the user drag the plot along both directions.
                    chart.getXYPlot().setDomainPannable(true);
                    chart.getXYPlot().setRangePannable(true);
                    
                    arrSwingNode.put(arc.getConfig().arrFast.get(i).name, chart);
                }
        }
        // One viewer per visible trend, in the order of the settings trend list; any exception
        // while building a viewer drops that trend without stopping the rest.
        for(int i = 0; i<saveUI.getSizeVisibleTrend();i++)
            try{
                ChartViewerNEK viewer = new ChartViewerNEK(arrSwingNode.get(saveUI.Trend.get(i)), arrCharts,
                        true, saveUI,
                        textX, textY,ChartType.FATS_TREND);
                arrCharts.add(viewer);
                // Minimum height uses the same split as updateSize, and growth is capped at 1000
                // pixels.
                viewer.setMinWidth(222);
                viewer.setMinHeight((Main.stage.getHeight()-190)/saveUI.getSizeVisibleTrend());
                viewer.setMaxHeight(1000);
                rootPane.getChildren().add(viewer);
            }
            catch(Exception ex){
            }
    }
    
     /**
      * A fresh renderer per chart replaces renderer 0, picking up the current color and shape
      * settings. The inner loop scans the first fastRecordCount configured channels for the key's
      * name, so that count must not exceed the configured list's size.
      */
     public void updateColor() {
         
        for(Map.Entry<String, JFreeChart> pair: arrSwingNode.entrySet()){
             XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
              for(int i = 0; i<arc.getConfig().fastRecordCount;i++){
                if(pair.getKey().equals(arc.getConfig().arrFast.get(i).name)){
                    renderer.setSeriesPaint(0, new Color(Integer.parseInt(
                            saveUI.getColor(arc.getConfig().arrFast.get(i).name),16)),false);
                    renderer.setDefaultShapesVisible(saveUI.Shape);
                    pair.getValue().getXYPlot().setRenderer(0, renderer);
                } 
              }
             
        }  
    }
    /**
     * генерация правильных данных
     * @param val - неправильные данные
     * @param Format - формат
     * @return - правильное значение
     */   
    public static double getRepresentation(int val, int Format) {
        double value = val;
        // The raw value 65534 plots as 0 whatever the format.
        if(value==65534) return 0;
        // Formats 0 to 3 divide by 10 to the power of the format, so 1234 with format 2 gives
        // 12.34. Formats 4 and 5 subtract 32768, so 32770 gives 2 and 32760 gives -8; format 5
        // then divides by 10. Formats 21 to 23 treat values of 32768 and above as negative,
        // -(65535 - value), so 65530 with format 21 gives -5. Unknown formats return the raw
        // value.
        switch (Format)
          {
            case 0: return value;
            case 1: return value/10.0; 
            case 2: return value/100.0;
            case 3: return value/1000.0;
            case 4:   if(value - 32768.0 >= 0) return  value - 32768.0;
                      else
                      return   -1.0*(32768.0 - value);
            case 5:   if(value - 32768.0 >= 0) return ((value - 32768.0)/10.0);
                      else
                      return   -1.0*((32768.0 - value)/10.0); 
            // At the boundary, 32768 with format 21 gives -32767 and 65535 gives 0; with format 4
            // a raw 0 gives -32768.
            case 21: if(value - 32768.0 >= 0) return -1.0*(65535.0 - value);
                     else
                     return value;
            case 22: if(value - 32768.0 >= 0) return -1.0*((65535.0 - value)/10.0);
                     else
                     return value/10.0;
            case 23: if(value - 32768.0 >= 0) return -1.0*((65535.0 - value)/100.0);
                     else
                     return value/100.0;
            default: return value;
          }
    }
}
