/*
 * Finds a device configuration under InfoPortal_v3/configuration in the user's default directory
 * and turns its XML into a ConfigFile. Parse picks the device folder by ISA and the version folder
 * whose number or range contains the software version, then hands the file to read. read parses
 * with DOM and fills the ConfigFile section by section, taking only direct children of the root
 * element, with children doing the tag filtering and getInt the numeric attributes. A missing
 * device, version or file gives null, while an unreadable XML file or a malformed number gives
 * InfoPortalException with text for the user.
 */
package ru.pelrelix.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.filechooser.FileSystemView;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.pelrelix.ArchiveParse.ArcParser;
import ru.pelrelix.ConfigFile.AdditionalTerms;
import ru.pelrelix.ConfigFile.ConfigFile;
import ru.pelrelix.ConfigFile.Diagram;
import ru.pelrelix.ConfigFile.EnumValue;
import ru.pelrelix.ConfigFile.FastBlockConfig;
import ru.pelrelix.ConfigFile.FormatParam;
import ru.pelrelix.ConfigFile.MeasureValue;
import ru.pelrelix.ConfigFile.Message;
import ru.pelrelix.ConfigFile.SettingsValue;
import ru.pelrelix.ConfigFile.StartTrendConf;
import ru.pelrelix.application.exception.InfoPortalException;

/**
 * Чтение файла конфигурации прибора.
 * Файлы лежат в InfoPortal_v3/configuration/[папка ИСА]/[версия ПО]/config.xml,
 * папка версии называется номером (305) или диапазоном (300-310).
 */
public class XMLParser {

    private static final String CONFIG_NAME = "config.xml";

    /**
     * Находит и разбирает конфигурацию прибора.
     *
     * @param ISA             - номер ИСА прибора
     * @param softwareVersion - версия ПО прибора
     * @return конфигурация или null, если для прибора и версии ее нет
     * @throws InfoPortalException - ошибка в файле конфигурации
     */
    public static ConfigFile Parse(int ISA, int softwareVersion) throws InfoPortalException {
        // The device folder name comes from ArcParser.FormatISA, so it must match how folders
        // under configuration are named.
        File device = new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()
                + "/InfoPortal_v3/configuration/" + ArcParser.FormatISA(ISA));
        // listFiles returns null when the device folder does not exist or cannot be read, which is
        // reported as "no configuration" rather than as an error.
        File[] versions = device.listFiles(File::isDirectory);
        if (versions == null)
            return null;
        // listFiles gives no guaranteed order, so if two version folders overlap, the one listed
        // first is used.
        for (File version : versions) {
            String name = version.getName();
            int from;
            int to;
            try {
                // A plain number is a single version: "305" gives from = to = 305.
                if (name.indexOf("-") == -1) {
                    from = Integer.parseInt(name);
                    to = from;
                } else {
                    // A range is split at the last dash: "300-310" gives from = 300 and to = 310,
                    // so version 305 matches and 299 does not.
                    from = Integer.parseInt(name.substring(0, name.lastIndexOf("-")));
                    to = Integer.parseInt(name.substring(name.lastIndexOf("-") + 1));
                }
            } catch (NumberFormatException ex) {
                // Folders whose names are not numbers or ranges are ignored instead of failing the
                // search.
                continue;
            }
            File config = new File(version, CONFIG_NAME);
            // A matching folder without config.xml does not end the search; the loop goes on to
            // the other folders.
            if (softwareVersion >= from && softwareVersion <= to && config.isFile())
                return read(config);
        }
        return null;
    }

    private static ConfigFile read(File file) throws InfoPortalException {
        Element root;
        try {
            // Any parser or I/O failure is wrapped so the caller only has to handle
            // InfoPortalException.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception ex) {
            throw new InfoPortalException("Ошибка файла конфигурации, " + ex.getMessage());
        }
        ConfigFile conf = new ConfigFile();
        // For an absent attribute, getAttribute returns an empty string. Boolean.parseBoolean is
        // true only for "true" in any letter case, so a missing CRC_measure means false.
        conf.device_name = root.getAttribute("device_name");
        conf.type = getInt(root, "type", 0);
        conf.fastSize = getInt(root, "fastSize", 0);
        conf.fastRecordCount = getInt(root, "fastRecordCount", 0);
        conf.fastRecordTime = getInt(root, "fastRecordTime", 0);
        conf.CRC_measure = Boolean.parseBoolean(root.getAttribute("CRC_measure"));

        List<Element> measures = children(root, "measure");
        // An explicit Measure_size attribute wins over the number of measure elements, so the two
        // can differ.
        conf.Measure_size = getInt(root, "Measure_size", measures.size());
        for (int i = 0; i < measures.size(); i++) {
            Element e = measures.get(i);
            ArrayList<Integer> specVal = new ArrayList<>();
            for (Element spec : children(e, "spec_val"))
                specVal.add(getInt(spec, "value", 0));
            // Without an additional element the term is (-1, 0, 1); with several, only the last
            // one is kept.
            AdditionalTerms additional = new AdditionalTerms(-1, 0, 1);
            for (Element add : children(e, "additional"))
                additional = new AdditionalTerms(getInt(add, "pos", -1), getInt(add, "val", 0),
                        getInt(add, "factor", 1));
            // Position defaults to the element's order among the measures, priority defaults to
            // the position, and i is always passed as the measure's order.
            int position = getInt(e, "position", i);
            conf.addMeasure(new MeasureValue(position, getInt(e, "priority", position), i, e.getAttribute("name"),
                    getInt(e, "formatID", 0), getInt(e, "enum_id", 0), e.getAttribute("demension"),
                    getInt(e, "max_size", 65535), getInt(e, "min_size", 0),
                    Boolean.parseBoolean(e.getAttribute("isTrends")), specVal, additional));
        }

        for (Element e : children(root, "group"))
            conf.addSettingsGroup(getInt(e, "id", 0), e.getAttribute("name"));

        for (Element e : children(root, "setting")) {
            SettingFormula formula = null;
            // With several formula elements, only the last one becomes the setting's formula.
            for (Element f : children(e, "formula")) {
                List<FunctionArgument> arguments = new ArrayList<>();
                for (Element a : children(f, "argument"))
                    arguments.add(new FunctionArgument(a.getAttribute("type"), getInt(a, "value", 0),
                            getInt(a, "order", arguments.size())));
                arguments.sort(Comparator.comparingInt(FunctionArgument::getOrder));
                formula = new SettingFormula(f.getAttribute("name"), arguments);
            }
            int index = getInt(e, "index", 0);
            // A null position marks a setting without the attribute, as distinct from position 0.
            Integer position = e.hasAttribute("position") ? getInt(e, "position", 0) : null;
            // isVisible is false only for the exact text "false"; a missing attribute or any other
            // text means visible.
            conf.setSettings(index, new SettingsValue(position, getInt(e, "priority", 0), index,
                    getInt(e, "group_id", 0), getInt(e, "format_id", 0), getInt(e, "val_enum_id", -1),
                    e.getAttribute("dimension"), getInt(e, "registr", -1), getInt(e, "settingsGroupId", -1),
                    formula, !"false".equals(e.getAttribute("isVisible"))));
        }

        for (Element e : children(root, "enum")) {
            int index = getInt(e, "index", 0);
            // The enum is created before its values are added under the same index.
            conf.newEnum(index, e.getAttribute("name"), e.getAttribute("message"));
            for (Element v : children(e, "value"))
                conf.addValueInEnum(index, new EnumValue(getInt(v, "index", 0), v.getAttribute("color"),
                        v.getAttribute("value")));
        }

        for (Element e : children(root, "message"))
            conf.addMessage(new Message(getInt(e, "type", 0), getInt(e, "mask", 0), getInt(e, "id", 0),
                    e.getAttribute("mess")));

        for (Element e : children(root, "diagram")) {
            HashMap<Integer, Integer> masks = new HashMap<>();
            for (Element m : children(e, "mask"))
                masks.put(getInt(m, "mask", 0), getInt(m, "enum", 0));
            conf.arrDiagram.add(new Diagram(e.getAttribute("name"), masks));
        }

        for (Element e : children(root, "startTrend"))
            conf.startTrendsParam.add(new StartTrendConf(getInt(e, "time", 0), getInt(e, "count", 0),
                    getInt(e, "mask", 0)));

        for (Element e : children(root, "format"))
            conf.formatParamArr.add(new FormatParam(getInt(e, "val", 0), e.getAttribute("form")));

        for (Element e : children(root, "fast")) {
            double coefficient;
            try {
                // The coefficient is a decimal number parsed separately from getInt, with 1 as the
                // default when the attribute is absent.
                coefficient = e.hasAttribute("coefficient") ? Double.parseDouble(e.getAttribute("coefficient")) : 1;
            } catch (NumberFormatException ex) {
                throw new InfoPortalException("Ошибка файла конфигурации, неверное число " + e.getAttribute("coefficient"));
            }
            conf.addFastBlockParam(new FastBlockConfig(e.getAttribute("name"), getInt(e, "position", 0),
                    getInt(e, "format", 0), coefficient));
        }
        return conf;
    }

    /**
     * Unlike getElementsByTagName, this looks only at direct children, so an element with the same
     * tag nested deeper in another section is not picked up.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name))
                result.add((Element) nodes.item(i));
        return result;
    }

    /**
     * Целое из атрибута (десятичное или 0x...), при отсутствии атрибута - значение по умолчанию.
     */
    private static int getInt(Element e, String name, int def) throws InfoPortalException {
        // An attribute that is present but empty is not treated as missing; it fails in decode and
        // raises the error.
        if (!e.hasAttribute(name))
            return def;
        try {
            // Integer.decode accepts decimal, 0x or # hex and treats a leading zero as octal, so
            // "0x0300" gives 768 and "010" gives 8.
            return Integer.decode(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            // The bad text is included as-is, for example Measure_size="x" gives "Ошибка файла
            // конфигурации, неверное число x".
            throw new InfoPortalException("Ошибка файла конфигурации, неверное число " + e.getAttribute(name));
        }
    }
}
