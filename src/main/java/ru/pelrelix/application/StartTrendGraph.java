/*
 * Renders one start trend record of the archive as a stack of JavaFX chart viewers, one line chart
 * per measure that the configuration marks as trended and the graph settings enable. update
 * converts each raw sample through getRepresentation and an optional per-timestamp factor, plots
 * it against seconds elapsed since the earliest sample, and keys each chart by measure name in
 * arrSwingNode. Viewers for the names in saveUI.Trend then fill the pane and are kept in
 * arrCharts, so updateSize and updateColor need update to have run first.
 */
package ru.pelrelix.application;

import java.awt.Color;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.StartTrendArr;
import ru.pelrelix.Archive.Trend;
import ru.pelrelix.ConfigFile.ConfigFile;
import ru.pelrelix.Main;
import ru.pelrelix.Parameters.SettingGraph;

public class StartTrendGraph
{
	private Archive					arc;
	private SettingGraph			saveUI;
	private Label					textX;
	private Label					textY;
	private HashMap<String, JFreeChart> arrSwingNode;
	private final double SCALE_DELTA = 1.1;
	private ArrayList<StartTrendArr> arrs;
	private StartTrendArr STA;
	private ConfigFile conf;
	
	public StartTrendGraph(Archive arc, SettingGraph saveUI, Label textX, Label textY)
	{
		this.arc = arc;
		arrs = this.arc.startTrendArr;
		conf = this.arc.getConfig();
		this.saveUI = saveUI;
		this.textX = textX;
		this.textY = textY;
	}
	/**
	 * Index into arc.startTrendArr of the record being drawn; it is kept between calls, so update
	 * with a negative index redraws the same record.
	 */
	private int indexStartTrend = 0;
	ArrayList<ChartViewerNEK> arrCharts;
	/**
	 * The stage height minus 190 px is shared equally among the visible trends, e.g. a 790 px
	 * stage with 3 trends gives each viewer at least 200 px.
	 */
	public void updateSize(int size)
	{
		for(ChartViewerNEK view : arrCharts)
		{
			view.setMinHeight((Main.stage.getHeight() - 190) / saveUI.getSizeVisibleTrend());
		}
	}
	/**
	 * Draws the first record whose time equals ldt exactly; if none matches, the pane is left
	 * unchanged.
	 */
	public void update(VBox rootPane, LocalDateTime ldt)
	{
		for(int i = 0;i<arc.startTrendArr.size();i++)
		{
			if(ldt.equals( arc.startTrendArr.get(i).time))
			{
				update(rootPane,i);
				return;
			}
		}
		
	}
	
	/**
	 * Gives every chart from the last update a new renderer with the current saved colour and
	 * shape setting. The colour is a base-16 string, so "FF0000" gives red.
	 */
	public void updateColor()
	{
		for(Map.Entry<String, JFreeChart> pair : arrSwingNode.entrySet())
		{
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
			for(int i = 0; i<arc.getConfig().Measure_size;i++)
			{
				if(pair.getKey().equals(arc.getConfig().getArrMeasure().get(i).name))
				{	
					renderer.setSeriesPaint(0, new Color(Integer.parseInt(saveUI.getColor(arc.getConfig().getArrMeasure().get(i).name), 16)),false);
					renderer.setDefaultShapesVisible(saveUI.Shape);
					pair.getValue().getXYPlot().setRenderer(0, renderer);
				}
			}
		}
	}
	
	/**
	 * Clears the pane and rebuilds every chart and viewer from scratch; a negative indexNow keeps
	 * the previously drawn record.
	 */
	public void update(VBox rootPane,int indexNow)
	{
		rootPane.getChildren().clear();
		try
		{
			if(indexNow >= 0)
				indexStartTrend = indexNow;
			arrSwingNode = new HashMap<String, JFreeChart>();
			arrCharts = new ArrayList<ChartViewerNEK>();
			for(int i = 0;i<conf.Measure_size;i++)
			{
				boolean flag = false;
				try
				{
					// If the flag cannot be read, the measure stays hidden.
					flag = saveUI.getFlagTrend(conf.getMeasure(i).name);
				}catch(Exception e)
				{
					
				}
				if(conf.getMeasure(i).isTrends && flag)
				{
					Trend trend;
					try
					{
						// A measure missing from the selected record, or an index out of range, is
						// skipped instead of aborting the whole redraw.
						trend = arc.startTrendArr.get(indexStartTrend).arrTrend.get(conf.getMeasure(i).name);
						if(trend == null)
							continue;
					}catch(Exception ex)
					{
						ex.printStackTrace();
						continue;
					}
					XYSeries seriesStartTrend = new XYSeries(trend.name);
					Iterator<Map.Entry<LocalDateTime, String>> it = trend.getArrMeasureTrend().entrySet().iterator();
					// This first pass finds the earliest sample in epoch milliseconds, so the
					// second pass can plot times relative to it in whatever order the map yields
					// entries.
					long maxDate = 0;
					long minDate = 0;
					boolean firstFlag = true;
					while (it.hasNext()) 
					{
						Map.Entry<LocalDateTime, String> pair = it.next();
						ZonedDateTime zdt = pair.getKey().atZone(ZoneId.systemDefault());
						if(firstFlag)
						{
							minDate = zdt.toInstant().toEpochMilli();
							maxDate = zdt.toInstant().toEpochMilli();
							firstFlag = false;
						}
						else
						{
							if(zdt.toInstant().toEpochMilli()<minDate)
								minDate = zdt.toInstant().toEpochMilli();
							else if(zdt.toInstant().toEpochMilli()>maxDate)
								maxDate = zdt.toInstant().toEpochMilli();
						}
					}
					for(Map.Entry<LocalDateTime, String> pair : trend.getArrMeasureTrend().entrySet())
					{
						ZonedDateTime zdt = pair.getKey().atZone(ZoneId.systemDefault());
						double val = getRepresentation(
								Integer.parseInt(pair.getValue()),
										conf.getMeasure(i).formatID);
						// A factor stored in the archive-wide trend at the same timestamp scales
						// the value by its intValue().
						if(arc.arrTrend.get(conf.getMeasure(i).name).factor.containsKey(pair.getKey()))
							val*=arc.arrTrend.get(conf.getMeasure(i).name).factor.get(pair.getKey()).intValue();
						// seconds since the first sample of the start trend
						long time2 = ((zdt.toInstant().toEpochMilli()-minDate)/1000);
						// The integer division drops milliseconds, so 1999 ms after the start
						// becomes 1 s. Samples later than fastRecordTime seconds are not plotted.
						if(time2>arc.getConfig().fastRecordTime)
							continue;
						seriesStartTrend.add(time2,val);
					}
					XYSeriesCollection dataset = new XYSeriesCollection();
					dataset.addSeries(seriesStartTrend);
					JFreeChart chart = ChartFactory.createXYLineChart("", "", trend.name, dataset, PlotOrientation.VERTICAL, false, true, false);
					XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
					renderer.setSeriesPaint(0, new Color(Integer.parseInt(saveUI.getColor(conf.getMeasure(i).name), 16)),false);
					renderer.setDefaultShapesVisible(saveUI.Shape);
					XYPlot plot = chart.getXYPlot();
					plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
					
					NumberAxis axis1 = (NumberAxis)plot.getRangeAxis();
					TickUnitSource units = NumberAxis.createIntegerTickUnits();
					axis1.setStandardTickUnits(units);
					axis1.setAutoRangeIncludesZero(true);
					plot.setBackgroundPaint(new Color(255,255,255)); //цвет фона
					plot.setDomainGridlinePaint(new Color(0,0,0)); //цвет линнии по оси Х
					plot.setRangeGridlinePaint(new Color(0,0,0)); //цвет линнии по оси Y
					plot.setRenderer(0, renderer);
					
					chart.getXYPlot().setDomainPannable( true );
					chart.getXYPlot().setRangePannable( true );
					arrSwingNode.put(arc.getConfig().getMeasure(i).name,chart);
				}
			}
			// Viewers follow the order of saveUI.Trend. An error building one is printed, and the
			// remaining viewers are still added.
			for(int i = 0; i<saveUI.getSizeVisibleTrend(); i++)
			{
				try
				{
					ChartViewerNEK viewer = new ChartViewerNEK(arrSwingNode.get(saveUI.Trend.get(i)), arrCharts, true,this.saveUI, textX, textY, ChartType.START_TREND);
					arrCharts.add(viewer);
					viewer.setMinWidth(222);
					viewer.setMinHeight((Main.stage.getHeight() - 190) / saveUI.getSizeVisibleTrend());
					viewer.setMaxHeight(1000);
					rootPane.getChildren().add(viewer);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
			
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Converts a raw stored integer to a display value. 0xFFFE yields 0 whatever the format,
	 * formats 1 to 3 divide by 10, 100 and 1000, and unknown formats return the raw value.
	 */
	public static double getRepresentation(int val, int format)
	{

		double value = val;

		if (value == 0xFFFE)
			return 0;
		
		switch(format)
		{
		case 0:
			return value;
		case 1:
			return value / 10;
		case 2:
			return value / 100;
		case 3:
			return value / 1000;
		case 4:
			// Formats 4 and 5 treat 0x8000 as zero: raw 0x8005 gives 5 and 0x7FFB gives -5, and
			// format 5 then divides by 10.
			if (value - 0x8000 >= 0)
				return value - 0x8000;

			return -1 * (0x8000 - value);
		case 5:
			if (value - 0x8000 >= 0)
				return (value - 0x8000) / 10;

			return -1 * ((0x8000 - value) / 10);
		case 21:
			// Formats 21 to 23 read values from 0x8000 upward as a negative distance below 0xFFFF.
			// Raw 65530 gives -5 in format 21 and -0.5 in format 22, and 0xFFFF itself gives 0.
			if (value - 0x8000 >= 0)
				return -1 * (0xFFFF - value);

			return value;
		case 22:
			if (value - 0x8000 >= 0)
				return -1 * ((0xFFFF - value) / 10);

			return value / 10;
		case 23:
			if (value - 0x8000 >= 0)
				return -1 * ((0xFFFF - value) / 100);

			return value / 100;
		default:
			return value;
		}
	}
}
