/*
 * Holds a device configuration: public offsets, sizes and CRC flags, plus keyed tables of
 * fast-block parameters, measures, settings, messages, enumerations and settings groups. Add and
 * set calls fill each table, a HashMap keyed either by a field of the stored object or by an
 * explicit id. A repeated key silently replaces the earlier entry. Getters return the live maps,
 * so callers can change the tables directly. For enumerations, newEnum must run for an id before
 * values are added to it or read from it.
 */
package ru.pelrelix.ConfigFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConfigFile {
    public int field_offset = 0;
    public int soft_version_offset = 0;
    public int cluster_offset = 0;
    public int well_offset = 0;
    public int low_reg_offset = 0;
    public int fastSize = 0;
    public int fastRecordCount = 0;
    public int fastRecordTime = 0;
    public int settingsSize = 0;
    public int Measure_size;// Тип размера данных передаваемых за 1 опрос
    public String device_name;
    public ArrayList<StartTrendConf> startTrendsParam = new ArrayList<>();// частота снятия и количество трендов по триггеру
    public ArrayList<FormatParam> formatParamArr = new ArrayList<>();//массив с форматом для группы параметров
    public HashMap<Integer, FastBlockConfig> arrFast;//массив параметро в БЯВ
    public HashMap<Integer, EnumConf> arrEnum;//массив ЭУ
    public ArrayList<Diagram> arrDiagram;
    public int type = 0;// тип конфига
    private HashMap<Integer, MeasureValue> arrMeasure;//массив измеряемых параметров
    private HashMap<Integer, SettingsValue> arrSettings;
    private HashMap<Integer, Message> arrMessage;
    public Map<Integer, String> settingsGroup;
    public int ISA; //Признак применения трендов ISA
    public boolean CRC_head;
    public boolean CRC_settings;
    public boolean CRC_measure;
    public boolean CRC_fast;

    public ConfigFile() {
        this.arrFast = new HashMap<>();
        this.arrDiagram = new ArrayList<Diagram>();
        this.arrMeasure = new HashMap<>();
        this.arrSettings = new HashMap<>();
        this.arrEnum = new HashMap<>();
        this.arrMessage = new HashMap<>();
        // Key -1 is filled at construction so the ungrouped default exists before any
        // addSettingsGroup call; addSettingsGroup(-1, ...) would overwrite its name.
        this.settingsGroup = new HashMap<Integer, String>();
        this.settingsGroup.put(-1, "Без группы");
    }

    public void addFastBlockParam(FastBlockConfig fbc) {
        // Keyed by the block's own position; a second block at the same position replaces the
        // first.
        this.arrFast.put(fbc.position, fbc);
    }

    public void addSettingsGroup(final int id, final String value) {
        this.settingsGroup.put(id, value);
    }

    public void addMeasure(MeasureValue meas) {
        this.arrMeasure.put(meas.position, meas);
    }

    public HashMap<Integer, MeasureValue> getArrMeasure() {
        return this.arrMeasure;
    }

    public MeasureValue getMeasure(int position) {
        return this.arrMeasure.get(position);
    }

    public void addMessage(Message mess) {
        // Keyed by mask rather than id, so getMessage expects the mask value.
        this.arrMessage.put(mess.mask, mess);
    }

    public Message getMessage(int mask) {
        return this.arrMessage.get(mask);
    }

    public EnumConf getEnumreation(int index) {
        return this.arrEnum.get(index);
    }

    public void setSettings(final int idSettings, final SettingsValue SetValue) {
        // The key comes from idSettings, not from SetValue.position, so the two may differ.
        this.arrSettings.put(idSettings, SetValue);
    }

    public HashMap<Integer, SettingsValue> getSetting() {
        return this.arrSettings;
    }

    public void newEnum(int index, String name, String message) {
        // Replaces any EnumConf already at this index, discarding its stored values.
        this.arrEnum.put(index, new EnumConf(index, name, message));
    }

    public void addValueInEnum(int index, EnumValue val) {
        // Throws NullPointerException if newEnum was not called for index; the value is stored
        // under its own val.index.
        this.arrEnum.get(index).setEnumValue(val.index, val);
    }

    public EnumValue getEnumValue(int idEnum, int idValue) {
        // Returns null if idValue is absent; throws NullPointerException if idEnum is unknown, as
        // the enum getters below do.
        return this.arrEnum.get(idEnum).getEnumValue(idValue);
    }

    public String getNameEnum(int idEnum) {
        return this.arrEnum.get(idEnum).name;
    }

    public String getMessageEnum(int idEnum) {
        return this.arrEnum.get(idEnum).message;
    }

    public int getEnumSize(int i) {
        return this.arrEnum.get(i).Values.size();
    }

    /**
     * Inner non-static class, so each instance is bound to a ConfigFile; newEnum is the only place
     * here that creates one.
     */
    public class EnumConf {
        public int index;
        public String name;
        public String message;
        private HashMap<Integer, EnumValue> Values;

        public EnumConf(int index, String name, String message) {
            this.index = index;
            this.name = name;
            this.message = message;
            this.Values = new HashMap<>();
        }

        public EnumValue getEnumValue(int idValue) {
            return this.Values.get(idValue);
        }

        public HashMap<Integer, EnumValue> getArrEnumvalue() {
            return this.Values;
        }

        public void setEnumValue(int idValue, EnumValue val) {
            this.Values.put(idValue, val);
        }
    }
}
