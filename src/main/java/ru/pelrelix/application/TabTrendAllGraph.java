/*
 * Renders the whole archived trend of each enabled measure as a stack of JavaFX chart viewers over
 * real time. update keeps the trended measures whose graph flag is set and converts their samples
 * inside the archive's date window through getRepresentation and an optional per-timestamp factor.
 * It builds one time series chart per measure, keyed by name in arrSwingNode. Viewers for the
 * names in saveUI.Trend then fill the pane and are kept in arrCharts, which updateSize and
 * updateColor reuse, so update must run first.
 */
package ru.pelrelix.application;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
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
import ru.pelrelix.Archive.Trend;
import ru.pelrelix.Main;
import ru.pelrelix.Parameters.SettingGraph;

public class TabTrendAllGraph
{
	private final Archive					arc;
	private final SettingGraph			saveUI;
	private final Label						textX;
	private final Label						textY;
	private HashMap<String, JFreeChart> arrSwingNode;
	private ArrayList<ChartViewerNEK> arrCharts;

	public TabTrendAllGraph(Archive arc, SettingGraph saveUI, Label textX, Label textY)
	{
		this.arc = arc;
		this.saveUI = saveUI;
		this.textX = textX;
		this.textY = textY;
	}
	/**
	 * The stage height minus 190 px is divided equally among the visible trends to give each
	 * viewer its minimum height.
	 */
	public void updateSize(int size)
	{
		for(ChartViewerNEK view :arrCharts)
		{
			view.setMinHeight((Main.stage.getHeight() - 190) / saveUI.getSizeVisibleTrend());
		}
	}
	/**
	 * Swaps in a new renderer for each chart built by the last update, taking the colour as a
	 * base-16 string and the shape flag from the settings.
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
	 * Clears the pane and rebuilds all charts and viewers on every call.
	 */
	public void update(VBox rootPane)
	{
		arrCharts = new ArrayList<ChartViewerNEK>();
		rootPane.getChildren().clear();
		arrSwingNode = new HashMap<String, JFreeChart>();
		XYSeries seriesAllTrend;
		for(int i = 0;i<arc.getConfig().Measure_size;i++)
		{
			boolean flag = false;
			try
			{
				// If the flag cannot be read, the measure is treated as disabled.
				flag = saveUI.getFlagTrend(arc.getConfig().getMeasure(i).name);
			}catch(Exception e)
			{
			}
			if(arc.getConfig().getMeasure(i).isTrends && flag)
			{
				// Every enabled measure is expected to have an entry in arc.arrTrend. An exception
				// here is not caught and leaves update.
				Trend trend = arc.arrTrend.get(arc.getConfig().getMeasure(i).name);
				seriesAllTrend = new XYSeries(trend.name);
				for(Map.Entry<LocalDateTime, String> pair : trend.getArrMeasureTrend().entrySet())
				{
					// Only samples between the archive's min and max dates are plotted, with both
					// ends included.
					if(!pair.getKey().isAfter(arc.getMaxDate()) && !pair.getKey().isBefore(arc.getMinDate()))
					{
						ZonedDateTime zdt = pair.getKey().atZone(ZoneId.systemDefault());
						double val = getRepresentation(Integer.parseInt(pair.getValue()),
										arc.getConfig().getMeasure(i).formatID);
						// A factor stored for the same timestamp multiplies the value by its
						// intValue().
						if(arc.arrTrend.get(arc.getConfig().getMeasure(i).name).factor.containsKey(pair.getKey()))
							val*=arc.arrTrend.get(arc.getConfig().getMeasure(i).name).factor.get(pair.getKey()).intValue();
						// X values are epoch milliseconds in the system time zone, and the date
						// axis set below shows them as times.
						seriesAllTrend.add(zdt.toInstant().toEpochMilli(),val );
					}
				}
				XYSeriesCollection dataset = new XYSeriesCollection();
				dataset.addSeries(seriesAllTrend);
				JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", trend.name, dataset, false, true, false);
				XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
				renderer.setSeriesPaint(0, new Color(Integer.parseInt(saveUI.getColor(arc.getConfig().getMeasure(i).name), 16)),false);
				renderer.setDefaultShapesVisible(saveUI.Shape);
				
				XYPlot plot = chart.getXYPlot();
					
				NumberAxis axis1 = (NumberAxis)plot.getRangeAxis();	
				axis1.setAutoRangeIncludesZero(true);
				// Range ticks fall on whole numbers formatted for the default locale, and the auto
				// range always spans zero.
				TickUnitSource units = NumberAxis.createIntegerTickUnits(Locale.getDefault());
				axis1.setStandardTickUnits(units);
				plot.setBackgroundPaint(new Color(255,255,255)); //цвет фона
				plot.setDomainGridlinePaint(new Color(0,0,0)); //цвет линнии по оси Х
				plot.setRangeGridlinePaint(new Color(0,0,0)); //цвет линнии по оси Y
				plot.setRenderer(0, renderer);
				
				 DateAxis axis = (DateAxis) plot.getDomainAxis(); 
				    // Domain labels show hour, minutes and seconds, followed by day and month.
				    axis.setDateFormatOverride(new SimpleDateFormat("H:mm:ss dd.MM"));
				
				chart.getXYPlot().setDomainPannable( true );
				chart.getXYPlot().setRangePannable( true );
				arrSwingNode.put(arc.getConfig().getMeasure(i).name,chart);
			}
		}
		// Viewers follow the order of saveUI.Trend. A failure for one is printed, and the loop
		// goes on with the rest.
		for(int i = 0; i<saveUI.getSizeVisibleTrend(); i++)
		{
			try
			{
				ChartViewerNEK viewer = new ChartViewerNEK(arrSwingNode.get(saveUI.Trend.get(i)), arrCharts, true,this.saveUI, textX, textY, ChartType.TREND_ALL);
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
	}
	/**
	 * Performs the same raw-to-value conversion as the start trend view. 0xFFFE gives 0, formats 1
	 * to 3 scale down by powers of ten, 4 and 5 are offset from 0x8000, 21 to 23 count back from
	 * 0xFFFF, and unknown formats return the raw value.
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
			if (value - 0x8000 >= 0)
				return value - 0x8000;

			return -1 * (0x8000 - value);
		case 5:
			if (value - 0x8000 >= 0)
				return (value - 0x8000) / 10;

			return -1 * ((0x8000 - value) / 10);
		case 21:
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
