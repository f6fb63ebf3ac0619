/*
 * Builds a JasperReports JRXML template as plain text from the device configuration and writes it
 * to InfoPortal_v3/pattern.jrxml in the user's default directory. The loop over the measures
 * builds three pieces in step: field declarations for the subdataset, header cells, and value
 * cells that share the same x and width. The template has a subdataset "rows", string parameters
 * for the title and footer, and a detail band whose list component iterates the DataSourse
 * parameter. Each list row shows a message frame or a values frame, depending on which of flag or
 * FlagLines is non-null. The helpers text and frame return element markup that is appended to the
 * builders.
 */
package ru.pelrelix.Export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.filechooser.FileSystemView;

import ru.pelrelix.ConfigFile.ConfigFile;

/**
 * Формирует шаблон отчета смешанного архива (InfoPortal_v3/pattern.jrxml) под прибор:
 * колонки таблицы - дата записи и измеряемые параметры из конфигурации.
 * Строки приходят параметром DataSourse: строка с flag несет только Message,
 * строка с FlagLines - значения параметров под их именами без точек.
 */
public class GeneratorPattern {

	/**
	 * Page width 842 minus the left and right margins of 20 each; this is used as the columnWidth
	 * and as the width of every full-width element.
	 */
	private static final int PAGE_WIDTH = 802;
	private static final int DATE_WIDTH = 110;
	private static final int ROW_HEIGHT = 16;

	public static void generate(ConfigFile conf) throws IOException {
		// Each measure column gets an equal share of the width left after the date column, and
		// integer division drops the remainder; for example, 8 measures give (802 - 110) / 8 = 86,
		// which leaves 4 pixels unused at the right edge.
		int width = (PAGE_WIDTH - DATE_WIDTH) / conf.Measure_size;
		StringBuilder fields = new StringBuilder();
		StringBuilder header = new StringBuilder(text(0, 0, DATE_WIDTH, 30, "\"Дата и время\""));
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < conf.Measure_size; i++) {
			String name = conf.getMeasure(i).name;
			// Dots are removed so the name can be used inside $F{...}, for example "U.a" becomes
			// "Ua", while the header cell keeps the original name.
			String field = name.replace(".", "");
			int x = DATE_WIDTH + i * width;
			// The field name sits in an XML attribute, so it is entity-escaped here but not in the
			// $F expressions, which are inside CDATA.
			fields.append("\t\t<field name=\"").append(escape(field)).append("\" class=\"java.lang.String\"/>\n");
			// The header text is a Java string literal in the report expression, so backslashes
			// are doubled before quotes are escaped; the reverse order would double the
			// backslashes that were just added before quotes.
			header.append(text(x, 0, width, 30, "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
			values.append(text(x, 0, width, ROW_HEIGHT, "$F{" + field + "}"));
		}

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports http://jasperreports.sourceforge.net/xsd/jasperreport.xsd\"")
				.append(" name=\"pattern\" pageWidth=\"842\" pageHeight=\"595\" orientation=\"Landscape\"")
				.append(" columnWidth=\"" + PAGE_WIDTH + "\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">\n")
				.append("\t<style name=\"Base\" isDefault=\"true\" fontName=\"DejaVu Sans\" fontSize=\"8\"/>\n")
				.append("\t<subDataset name=\"rows\">\n")
				.append("\t\t<field name=\"flag\" class=\"java.lang.Boolean\"/>\n")
				.append("\t\t<field name=\"FlagLines\" class=\"java.lang.Boolean\"/>\n")
				.append("\t\t<field name=\"Message\" class=\"java.lang.String\"/>\n")
				.append("\t\t<field name=\"recordDate\" class=\"java.lang.String\"/>\n")
				.append(fields)
				.append("\t</subDataset>\n");
		// All of these are declared as String, so whatever fills the report must pass text values
		// under exactly these names.
		for (String parameter : new String[] { "DATE", "DEVICE_NAME", "SERIAL_NUMBER", "SOFT_VERSION", "ISA", "BUSH",
				"BORE", "DEPOSIT", "TIME_READ", "DATE_READ", "TitleSetting", "PageNumber" })
			xml.append("\t<parameter name=\"" + parameter + "\" class=\"java.lang.String\"/>\n");
		// The list component reads its rows from DataSourse, not from the report's main data
		// source. The detail band is two rows high because it stacks two frames.
		// isRemoveLineWhenBlank drops a frame whose print condition is false, so a record with
		// only flag set prints just the date and message line.
		xml.append("\t<parameter name=\"DataSourse\" class=\"net.sf.jasperreports.engine.JRDataSource\"/>\n")
				.append("\t<title><band height=\"60\">\n")
				.append(text(0, 0, PAGE_WIDTH, 20, "$P{TitleSetting}"))
				.append(text(0, 20, PAGE_WIDTH, 40, "\"Устройство: \" + $P{DEVICE_NAME} + \"   Зав. № \" + $P{SERIAL_NUMBER}"
						+ " + \"   ИСА \" + $P{ISA} + \"   Версия ПО \" + $P{SOFT_VERSION} + \"\\nМесторождение \" + $P{DEPOSIT}"
						+ " + \", куст \" + $P{BUSH} + \", скважина \" + $P{BORE} + \"   Считан \" + $P{DATE_READ} + \" \" + $P{TIME_READ}"
						+ " + \"   Отчет от \" + $P{DATE}"))
				.append("\t</band></title>\n")
				.append("\t<columnHeader><band height=\"30\">\n").append(header).append("\t</band></columnHeader>\n")
				.append("\t<detail><band height=\"" + 2 * ROW_HEIGHT + "\">\n")
				.append("\t\t<componentElement><reportElement x=\"0\" y=\"0\" width=\"" + PAGE_WIDTH + "\" height=\"" + 2 * ROW_HEIGHT + "\"/>\n")
				.append("\t\t<jr:list xmlns:jr=\"http://jasperreports.sourceforge.net/jasperreports/components\"")
				.append(" xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports/components http://jasperreports.sourceforge.net/xsd/components.xsd\">\n")
				.append("\t\t\t<datasetRun subDataset=\"rows\"><dataSourceExpression><![CDATA[$P{DataSourse}]]></dataSourceExpression></datasetRun>\n")
				.append("\t\t\t<jr:listContents height=\"" + 2 * ROW_HEIGHT + "\" width=\"" + PAGE_WIDTH + "\">\n")
				.append(frame(0, "$F{flag} != null", text(0, 0, DATE_WIDTH, ROW_HEIGHT, "$F{recordDate}")
						+ text(DATE_WIDTH, 0, PAGE_WIDTH - DATE_WIDTH, ROW_HEIGHT, "$F{Message}")))
				.append(frame(ROW_HEIGHT, "$F{FlagLines} != null", text(0, 0, DATE_WIDTH, ROW_HEIGHT, "$F{recordDate}") + values))
				.append("\t\t\t</jr:listContents>\n\t\t</jr:list></componentElement>\n")
				.append("\t</band></detail>\n")
				.append("\t<pageFooter><band height=\"20\">\n")
				.append(text(PAGE_WIDTH - 200, 0, 200, 20, "$P{PageNumber}"))
				.append("\t</band></pageFooter>\n")
				.append("</jasperReport>\n");

		// The file is built under the same InfoPortal_v3 folder that XMLParser reads
		// configurations from.
		File file = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "/InfoPortal_v3/pattern.jrxml");
		// The mkdirs result is not checked, and Files.write with default options creates the file
		// or truncates an existing template.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * isBlankWhenNull prints an empty cell for a null field, and RelativeToTallestObject stretches
	 * the cells of a row to the height of the tallest one when text wraps.
	 */
	private static String text(int x, int y, int width, int height, String expression) {
		return "\t\t\t\t<textField isStretchWithOverflow=\"true\" isBlankWhenNull=\"true\"><reportElement x=\"" + x + "\" y=\"" + y
				+ "\" width=\"" + width + "\" height=\"" + height + "\" stretchType=\"RelativeToTallestObject\"/>"
				+ "<box leftPadding=\"2\"><pen lineWidth=\"0.5\"/></box>"
				+ "<textFieldExpression><![CDATA[" + expression + "]]></textFieldExpression></textField>\n";
	}

	/**
	 * The frame is full width and ROW_HEIGHT tall at the given y. The content coordinates are
	 * relative to the frame, which is why the inner cells use y = 0.
	 */
	private static String frame(int y, String printWhen, String content) {
		return "\t\t\t\t<frame><reportElement x=\"0\" y=\"" + y + "\" width=\"" + PAGE_WIDTH + "\" height=\"" + ROW_HEIGHT
				+ "\" isRemoveLineWhenBlank=\"true\"><printWhenExpression><![CDATA[" + printWhen
				+ "]]></printWhenExpression></reportElement>\n" + content + "\t\t\t\t</frame>\n";
	}

	/**
	 * & is replaced first; otherwise the ampersands of the entities produced by the later
	 * replacements would be escaped again.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
