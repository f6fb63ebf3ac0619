/*
 * Builds a PDF report from a device archive on a worker thread, using JasperReports templates read
 * from the user's default directory. genReport assembles an ordered list of prints: a title print,
 * then one print per non-empty settings group when setting is true, then a measurement print when
 * measure is true. It then writes "Страница N из M" into every placeholder text across the whole
 * list and asks for a target file through a save dialog on the FX thread. Finally it exports the
 * list as one PDF. The progress bar, label and stage are touched only through Platform.runLater.
 * getRepresentation turns a raw parameter value into display text according to a numeric format
 * code.
 */
package ru.pelrelix.Export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.filechooser.FileSystemView;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.joda.time.LocalDateTime;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.Archive.Record;
import ru.pelrelix.Archive.Setting;
import ru.pelrelix.Archive.Settings;
import ru.pelrelix.application.FormatData;

/**
 * run() only calls genReport, so the work happens on this thread after start(); the FX controls
 * passed in are never touched directly from here.
 */
public class ReportGenerator extends Thread {
	Archive arc;
	private File reportPattern;
	public void run() {
		genReport();
	}
	private String PATH = "";
	boolean setting;
	boolean measure;
	ProgressBar pb;
	Stage stage;
	Label label;

	private String REPORT_pdf = "report.pdf";

	/** Страница*/
	private static final String CURRENT_PAGE_NUMBER = "PageProperty";

	/**
	 * setting and measure choose which sections enter the PDF; stage owns the save dialog and is
	 * closed when the work ends, whether it succeeds or fails.
	 */
	public ReportGenerator(Archive arc, boolean setting,boolean measure,ProgressBar pb,Stage stage,Label label) {
		this.arc = arc;
		this.setting =setting;
		this.measure = measure;
		this.pb = pb;
		this.stage = stage;
		this.label = label;
	}

	private void genReport() {
		try {
			Platform.runLater(()->label.setText("Генерация отчета"));		
			GeneratorPattern.generate(arc.getConfig());
			Platform.runLater(()-> pb.setProgress(0.01));	
			// Settings prints are built before the flag is checked; when setting is false the list
			// is simply not added.
			ArrayList<JasperPrint> settingList = getSetting(); 
			ArrayList<JasperPrint> jasperPrintList = new ArrayList<JasperPrint>(); 
			// List order is page order in the PDF: the title always comes first, then settings,
			// then measurements.
			jasperPrintList.add(getTitle());
			if (setting) {
				for(JasperPrint jp : settingList)
					jasperPrintList.add(jp);				
			}
			if(measure) {		
				jasperPrintList.add(getMeasure());
			}
			// The total is counted before any stamping so each page can show it; e.g. a 1-page
			// title, settings prints of 2 and 1 pages and a 3-page measurement print give 7.
			int totPageNumber =0; 
			for (JasperPrint jp : jasperPrintList) {
				totPageNumber+=jp.getPages().size(); 
			}
			int currentPage = 1;
			// currentPage keeps running across prints instead of restarting, so in that example
			// the first measurement page reads "Страница 5 из 7".
			for (JasperPrint jp : jasperPrintList) {
				List<JRPrintPage> pages = jp.getPages();
				for (JRPrintPage jpp : pages) {
					List<JRPrintElement> elements = jpp.getElements();
					for (JRPrintElement jpe : elements) {
						if (jpe instanceof JRPrintText) {
							JRPrintText jpt = (JRPrintText) jpe;
							// The templates receive CURRENT_PAGE_NUMBER as "PageNumber". Only text
							// elements holding exactly that value are rewritten.
							if (CURRENT_PAGE_NUMBER.equals(jpt.getValue())) {
								jpt.setText("Страница " + currentPage+ " из "+ totPageNumber);
							}
						}
					}
					// Counted per page, whether or not the page holds a placeholder.
					currentPage++;
				}
			}

			JRExporter exporter = new JRPdfExporter();
			FileChooser fileChooser = new FileChooser();
			FileChooser.ExtensionFilter extFilter =
					new FileChooser.ExtensionFilter("PDF документ (*.pdf)", "*.pdf");

			fileChooser.getExtensionFilters().add(extFilter);
			// The dialog belongs to the FX thread; this thread waits for its answer.
			FutureTask<File> choice = new FutureTask<File>(() -> fileChooser.showSaveDialog(stage));
			Platform.runLater(choice);
			// get() blocks this thread until the dialog closes; a null file means the user
			// cancelled, so nothing is written but the stage is still closed.
			File file = choice.get();
			if (file != null) {
				String str = file.getPath();
				FileOutputStream out = null;
				try {
					// endsWith is case-sensitive, so "out" becomes "out.pdf" while "out.PDF"
					// becomes "out.PDF.pdf".
					if(!(str.endsWith(".pdf"))) str = str+".pdf";
					out = new FileOutputStream(str);
					exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					throw e1;
				} catch (Exception ex) {
					ex.printStackTrace();
					throw ex;
				}
				// The exporter receives the whole list, so all sections end up in a single PDF, in
				// list order.
				exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrintList);
				try {
					exporter.exportReport();
				} finally {
					// The stream is closed even when export throws; the exception then reaches the
					// outer catch and is shown as an alert.
					out.close();
				}
			}
			Platform.runLater(() -> {
				pb.setProgress(1);
				stage.close();
			});
		}catch(Exception ex) {
			ex.printStackTrace();
			// Any failure, a missing template or an unwritable file among them, is shown.
			Platform.runLater(() -> {
				stage.close();
				Alert alert = new Alert(Alert.AlertType.ERROR, ex.toString(), new ButtonType("Ok"));
				alert.setTitle("Ошибка");
				alert.setHeaderText("Отчет не создан");
				alert.show();
			});
		}
	}
	
	 /**
	  * Loads Title.jrxml, compiles it and fills it with header parameters and a bean data source.
	  * Each step prints a JRException instead of throwing it, so a failed step leaves its variable
	  * null and the method may return null. genReport then fails on getPages and shows the error
	  * alert.
	  */
	 private JasperPrint getTitle() {
		 	JasperDesign jasperDesign = null; 
	        JasperReport jasperReport = null; 
	        JasperPrint jasperPrint = null;
	        
	        StringBuffer soft = new StringBuffer(Integer.toString(arc.softwareVersion));
	        // A point goes before the last two digits, e.g. 215 gives "2.15" and 1203 gives
	        // "12.03"; the version needs at least two digits or the insert index is negative.
	        soft.insert(soft.length()-2 , ".");
	        
	        Map<String, Object> parameters= new HashMap<String, Object>();
	        
	        LocalDateTime ldt = LocalDateTime.now();
	        
	        String hour = ""; 
	        String minut = "";
	        // Hour and minute are zero-padded to two digits (7 gives "07"), and the time follows
	        // "г." directly with no space.
	        if(ldt.getMinuteOfHour()/10==0) minut = "0" + ldt.getMinuteOfHour();
	        else minut = Integer.toString(ldt.getMinuteOfHour());
	        if(ldt.getHourOfDay()/10==0) hour = "0" + ldt.getHourOfDay();
        	else hour = Integer.toString(ldt.getHourOfDay());
	        
	        
	        parameters.put("DATE", ldt.getDayOfMonth() + 
	        			" " + FormatData.getMonth(ldt.getMonthOfYear()) +
	        			" " + ldt.getYear() + " г." + hour + ":" + minut
	        			);
	        parameters.put("DEVICE_NAME", arc.name);
	        // The serial is zero-padded to six digits, e.g. 42 gives "000042".
	        parameters.put("SERIAL_NUMBER", String.format("%06d", arc.SerialNumebr));
	        parameters.put("SOFT_VERSION", soft.toString());
	        parameters.put("ISA", FormatData.getISA(arc.ISA));
	        parameters.put("BUSH",Integer.toString(arc.Bush));
	        parameters.put("BORE", Integer.toString(arc.Bore));
	        parameters.put("DEPOSIT", Integer.toString(arc.Deposit));
	        parameters.put("TIME_READ",  arc.getTimeRead().toString());
	        // The read date shows only the day and the month name, with no year.
	        parameters.put("DATE_READ", Integer.toString(arc.getDateRead().getDayOfMonth()) +" " + FormatData.getMonth(arc.getDateRead().getMonthValue() ));
	    	
	        DAOStub dataBeanMaker = new DAOStub();

	        ArrayList<DataBean> dataBeanList = dataBeanMaker.getDataBeanList();

	        JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(dataBeanList);
	        // Templates are read from the user's default directory.
	        reportPattern = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/Report/Title.jrxml" );
	        try {
           	jasperDesign = JRXmlLoader.load(reportPattern);
           } catch (JRException e3) {
           	e3.printStackTrace();
           }
	        try {
               jasperReport = JasperCompileManager.compileReport(jasperDesign);
           } catch (JRException e2) {
               e2.printStackTrace();
           }
           try {
               jasperPrint = JasperFillManager.fillReport(jasperReport, parameters,
                       beanColDataSource);
           } catch (JRException e1) {
               e1.printStackTrace();
           }
	        return jasperPrint;
	}
	 
    /**
     * Builds one row map per archive record whose time lies within the archive's min and max
     * dates; equal boundaries are kept because only isAfter and isBefore are rejected. The rows
     * reach the template only through the "DataSourse" parameter, while the report itself is
     * filled with an empty data source.
     */
    private JasperPrint getMeasure() {		 
        ArrayList<Map<String, Object>> tmpArr = new ArrayList<Map<String, Object>>();
        JasperDesign jasperDesign = null; 
        JasperReport jasperReport = null; 
        JasperPrint jasperPrint = null;
       
        
        for(Record rec : arc.getArrMeasure()) {
        	if(rec.getDataTimeAll().isAfter(arc.getMaxDate())) continue;
        	if(rec.getDataTimeAll().isBefore(arc.getMinDate())) continue;        	
    		Map<String, Object> tmpHash = new HashMap<String, Object>();
    		// Message and settings-change records carry just a flag and their text; the
    		// measurement columns are filled only for ordinary records.
    		if((rec.isMessage)||(rec.isSetSetting)) {
    			tmpHash.put("flag", true);
        		tmpHash.put("Message", rec.getMessage());
    		} else {
    			tmpHash.put("FlagLines", true);
            	for(int i = 0; i <arc.getConfig().Measure_size;i++ ) {
            		
            		String str = arc.getConfig().getMeasure(i).name;
            		// The column key is the measure name with all dots removed, e.g. "U.a" becomes
            		// "Ua", and it must match a field name in the template.
            		str = str.replace(".", "");
            		
            		String text="----";
            		// Enumerated measures show the enum text for the raw value; if the lookup
            		// throws, the cell keeps "----".
            		if(arc.getConfig().getMeasure(i).enum_id!=0) {
            			try {
            			text = arc.getConfig().getEnumValue(arc.getConfig().getMeasure(i).enum_id, rec.getParameter(i)).Value;
            			}catch(Exception ex) {
            				
            			}
            		}else {
            			text = getRepresentation(rec.getParameter(i), arc.getConfig().getMeasure(i).formatID, i,arc,rec);
            		}
	        		tmpHash.put(str, text);
            	}
    		}  		
        	// Every row gets recordDate, message rows included.
        	tmpHash.put("recordDate", rec.getDataTime().getValue());
        	tmpArr.add(tmpHash);    		
        } 
        
        Map<String, Object> parameters= new HashMap<String, Object>();
        
        LocalDateTime ldt = LocalDateTime.now();
        
        StringBuffer soft = new StringBuffer(Integer.toString(arc.softwareVersion));
        soft.insert(soft.length()-2 , ".");
        
        JRBeanCollectionDataSource ds= new JRBeanCollectionDataSource(tmpArr);
        
        String hour = ""; 
        String minut = "";
        if(ldt.getMinuteOfHour()/10==0) minut = "0" + Integer.toString(ldt.getMinuteOfHour());
        else minut = Integer.toString(ldt.getMinuteOfHour());
        if(ldt.getHourOfDay()/10==0) hour = "0" + Integer.toString(ldt.getHourOfDay());
    	else hour = Integer.toString(ldt.getHourOfDay());
        
        
        parameters.put("DATE", ldt.getDayOfMonth() + 
        			" " + FormatData.getMonth(ldt.getMonthOfYear()) +
        			" " + ldt.getYear() + " г." + hour + ":" + minut
        			);
        parameters.put("DEVICE_NAME", arc.name);
        parameters.put("SERIAL_NUMBER", String.format("%06d", arc.SerialNumebr));
        parameters.put("SOFT_VERSION", soft.toString());
        parameters.put("ISA", FormatData.getISA(arc.ISA));
        parameters.put("BUSH",Integer.toString(arc.Bush));
        parameters.put("BORE", Integer.toString(arc.Bore));
        parameters.put("DEPOSIT", Integer.toString(arc.Deposit));
        parameters.put("TIME_READ",  arc.getTimeRead().toString());
        parameters.put("DATE_READ", Integer.toString(arc.getDateRead().getDayOfMonth()) +" " + FormatData.getMonth(arc.getDateRead().getMonthValue() ));
    	// This marker value is what genReport searches for when it writes page numbers.
    	parameters.put("PageNumber", CURRENT_PAGE_NUMBER);
    

        parameters.put("DataSourse", ds);
        parameters.put("TitleSetting", "Смешанный архив");
        
        // This template sits directly in InfoPortal_v3, not in its Report subfolder.
        File reportPattern = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/pattern.jrxml" );
        
        try {
        	jasperDesign = JRXmlLoader.load(reportPattern);
        } catch (JRException e3) {
        	e3.printStackTrace();
        }
        
        try {
            jasperReport = JasperCompileManager.compileReport(jasperDesign);
        } catch (JRException e2) {
            e2.printStackTrace();
        }
        

        try {
            jasperPrint = JasperFillManager.fillReport(jasperReport, parameters,
            		new JREmptyDataSource());
        } catch (JRException e1) {
            e1.printStackTrace();
        }

    	return jasperPrint;
    }
    
    /**
     * Produces one print for each pair of settings entry and settings group that has at least one
     * setting. The entries come from a HashMap, so their order is not guaranteed. Within each
     * entry, the groups are sorted by name, and group -1 always comes last.
     */
    private ArrayList<JasperPrint> getSetting() {    
    	ArrayList<JasperPrint> arrPrint = new ArrayList<JasperPrint>();
    	
        
        JasperDesign jasperDesign = null; 
        JasperReport jasperReport = null; 
        JasperPrint jasperPrint = null;    
        
        
        Platform.runLater(() -> label.setText("Генерация уставок"));
        

        HashMap<Integer,Settings> arrSettings = arc.getSetting();
        Iterator<Map.Entry<Integer, Settings>> it = arrSettings.entrySet().iterator();
        Map<Integer,String> settingsGroups = arc.getConfig().settingsGroup;
        while (it.hasNext()) {
            Map.Entry<Integer, Settings> pair = it.next();
            // выборка по группам, группа -1 идёт последней
            for(Map.Entry<Integer,String> settingsGroup : settingsGroups.entrySet().stream().sorted(( entry1, entry2 )->{
            						if(entry2.getKey()==-1) return -1;
            						if(entry1.getKey()==-1) return 1;
            						return entry1.getValue().compareTo(entry2.getValue());
            }).collect(Collectors.toList())){      

            	// Settings in a group are listed by ascending priority.
            	ObservableList<Setting> list = pair.getValue().getListSettings(settingsGroup.getKey()).sorted(Comparator.comparingInt(s -> s.priority));
            	// Empty groups produce no page at all.
            	if (list.isEmpty()) continue;			            	
            	ArrayList<Map<String, Object>> tmpArr = new ArrayList<Map<String, Object>>();
            	// Group -1 is titled by the settings name alone; any other group is titled
            	// "name/group", e.g. "Entry/Group".
            	String title =(settingsGroup.getKey()==-1)?pair.getValue().getName(): pair.getValue().getName()+"/"+settingsGroup.getValue();

            	for(Setting setting : list) {
            		Map<String, Object> tmpHash = new HashMap<String, Object>();
            		String param = setting.getName().getValue();
            		tmpHash.put("value", setting.getValue().getValue());
            		tmpHash.put("parameter", param);
            		tmpArr.add(tmpHash);
            	}        	  
        	
        		StringBuffer soft = new StringBuffer(Integer.toString(arc.softwareVersion));
    	        soft.insert(soft.length()-2 , ".");	
    	        
    	        JRBeanCollectionDataSource ds= new JRBeanCollectionDataSource(tmpArr);
    	        
    	        Map<String, Object> parameters= new HashMap<String, Object>();
    	        
    	        LocalDateTime ldt = LocalDateTime.now();
    	        String minut;
    	        if(ldt.getMinuteOfHour()/10==0) minut = "0" + ldt.getMinuteOfHour();
    	        else minut = Integer.toString(ldt.getMinuteOfHour());
    	        String hour;
    	        if(ldt.getHourOfDay()/10==0) hour = "0" + ldt.getHourOfDay();
            	else hour = Integer.toString(ldt.getHourOfDay());    	        
    	        parameters.put("DATE", ldt.getDayOfMonth() + 
			        			" " + FormatData.getMonth(ldt.getMonthOfYear()) +
			        			" " + ldt.getYear() + " г." + hour + ":" + minut
			        			);
    	        parameters.put("DEVICE_NAME", arc.name);
    	        parameters.put("SERIAL_NUMBER", String.format("%06d", arc.SerialNumebr));
    	        parameters.put("SOFT_VERSION", soft.toString());
    	        parameters.put("ISA", FormatData.getISA(arc.ISA));
    	        parameters.put("BUSH",Integer.toString(arc.Bush));
    	        parameters.put("BORE", Integer.toString(arc.Bore));
    	        parameters.put("DEPOSIT", Integer.toString(arc.Deposit));
    	        parameters.put("TIME_READ",  arc.getTimeRead().toString());
    	        parameters.put("DATE_READ", Integer.toString(arc.getDateRead().getDayOfMonth()) +" " + FormatData.getMonth(arc.getDateRead().getMonthValue() ));
	        	parameters.put("PageNumber", CURRENT_PAGE_NUMBER);
	       	   

    	        parameters.put("DataSourse", ds);
    	        parameters.put("TitleSetting", title);  
    	        
    	        File reportPattern = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/Report/Settings.jrxml" );

    	        try {
    	           jasperDesign = JRXmlLoader.load(reportPattern);
    	        } catch (JRException e3) {
    	           e3.printStackTrace();
    	        }
    	        try {
    	            jasperReport = JasperCompileManager.compileReport(jasperDesign);
    	        } catch (JRException e2) {
    	            e2.printStackTrace();
    	        }
    	        try {
    	            jasperPrint = JasperFillManager.fillReport(jasperReport, parameters,
    	            		new JREmptyDataSource());
    	        } catch (JRException e1) {
    	            e1.printStackTrace();
    	        }  
    	        // One print is appended per non-empty group; if a fill fails, a null is appended
    	        // and genReport later fails on it.
    	        arrPrint.add(jasperPrint);
            }
    	}
    	return arrPrint;
    }
    
    /**
     * Special values come first: a raw value matching any entry in formatParamArr returns that
     * entry's text whatever the format. Format must not be null, because switching on a null
     * Integer throws.
     */
    public static String getRepresentation(int val, Integer Format, int pos, Archive arc, Record item) {
		String result = "";
		Integer value = val;
		
		for(int i=0; i<arc.getConfig().formatParamArr.size(); i++) {
			if(value == arc.getConfig().formatParamArr.get(i).val) {
				return arc.getConfig().formatParamArr.get(i).form;
			}
		}
		
		int tmp;
		
		switch (Format) {
		
			case 0:
				return value.toString(); // целое без знака
				
			case 1:
				{
					// If another parameter at additional.pos equals additional.val, the value is
					// first scaled by additional.factor; a pos of -1 disables this.
					int addPos = arc.getConfig().getMeasure(pos).additional.pos;	
					
					if((addPos != -1) && (item.getParameter(addPos) == arc.getConfig().getMeasure(pos).additional.val)) {
						value *=  arc.getConfig().getMeasure(pos).additional.factor;
					}
					
					if(value < 0) {
						value *= -1;
					
						// One decimal place: 1234 gives "123.4" and -57 gives "-5.7".
						return "-" + value / 10 + ("." + (value % 10));	
					}
					return value / 10 + "." + (value % 10);
				} // знак, десятичы
				
			case 2: // знак, сотые
				// Two decimal places with a padded tail: 1205 gives "12.05". When the measure has
				// an additional position, a positive result gets a leading minus, so the output is
				// "-12.05".
				int tail = value % 100;			
				result = value / 100 + ".";			
				if(tail < 10) result+="0";				
				result+=tail;	
				if((arc.getConfig().getMeasure(pos).additional.pos != -1) && (Double.parseDouble(result)>0)) result = "-"+result;
				return result;				
			case 3: // знак, тысячные				
				result = value / 1000 + ".";	
			    tmp = value % 1000;
			    // Counts the digits of the remainder so it can be padded to three: 2045 has
			    // remainder 45 (two digits), so one zero is added and the result is "2.045"; 2000
			    // gives "2.000".
			    int nDigits = 1;
			    while (tmp >= 10) {
			        tmp = tmp/10;
			        nDigits++;
			    }
			    for(int i = 0; i < 3-nDigits; i++) result+="0";
			    result += value % 1000;	
			    if((arc.getConfig().getMeasure(pos).additional.pos != -1) && (Double.parseDouble(result)>0)) result = "-"+result;
			    return result;				
			case 4: // знак, целое
				// Offset encoding around 32768: 32770 gives "+2" and 32760 gives "-8".
				if(value - 32768>=0) return "+"+(value-32768);
				else return "-" + (32768-value);
				
			case 5: // знак, десятичные
				// Same offset with one decimal: 32893 gives 125 and so "+12.5".
				if(value - 32768>=0) { // положительное число
					return "+"+(value-32768)/10+"."+(value-32768)%10;
				} else {
					return "-"+(32768-value)/10+"."+(32768-value)%10;
				}
			case 6: // Время
					
				// Minutes are split into hours and minutes: 125 gives "2ч05".
				if(value%60<10) return value/60+"ч"+0+value%60;
				else return value/60+"ч"+value%60;
					
			case 7: // Время (короткое)
				
				// Same split with a different unit letter: 75 gives "1м15".
				if(value%60<10) return value/60+"м"+0+value%60;
				else return value/60+"м"+value%60;
					
			case 8: // Дата
				
				// The value is read as MMDD and printed as DD/MM: 312 gives "12/03".
				int month = value / 100;
				int date = value % 100;
			
				if(date<10) result+="0";
					
				result+=date+"/";					
					
				if(month<10) result+="0";		
					
				result+=month;	
				
				return result;
									
			case 9: // Время суток				
				// The value is read as HHMM: 905 gives "09:05".
				int hours = value / 100;
				int minutes = value % 100;		
				if(hours<10) result+="0";			
				result+=hours+":";				
				if(minutes<10) result+="0";				
				result+=minutes;				
				return result;
				
			case 10: // Шестнадцатеричные				
				String hex = Integer.toHexString(value);	
				// hex is fixed before the loop, so the padding reaches four digits: 255 gives
				// "00ffh".
				for(int i=0; i<4-hex.length(); i++) result+="0";				
				result+=Integer.toHexString(value) + "h";
				return result;
				
			case 21: // знак, целое
				// A value of 32768 or more counts from 65535 downward: 65530 gives "-5", while 100
				// gives "+100".
				if(value - 32768>=0) return "-"+(65535-value);
				else return "+"+value;
				
			case 22: // знак, десятичнык
				// One decimal in the same scheme: 65525 gives "-1.0" and 125 gives "+12.5".
				if(value - 32768>=0) {
					return "-"+(65535-value)/10+"."+(65535-value)%10;
				} else {
					return "+"+value/10+"."+value%10;
				}
				
			case 23: // знак, сотые	
					
				if(value - 32768 >= 0) {
					// Hundredths are printed as two separate digits: 65435 gives "-1.00" and 1205
					// gives "+12.05".
					return "-" +(65535-value)/100+"."+(65535-value)%100/10+((65535-value)%100)%10;
				} else {
					return "+"+value/100+"."+value%100/10+(value%100)%10;
				}
					
			case 24:
					
				// Plain hexadecimal with no padding and no suffix, unlike format 10.
				return Integer.toHexString(value);
			case 25:
						
				return Integer.toHexString(value);
				
			case 26:
				
				return Integer.toHexString(value);
				
			case 67:
				
				// The high byte holds hours and the low byte minutes: 773 (0x0305) gives "3ч05".
				if(value%256<10) return value/256+"ч"+0+value%256;
				else return value/256+"ч"+value%256;
				
				// Any unlisted format prints the plain decimal value.
				default:
				return value.toString(); 
		}				
	}
}
