/*
 * Turns raw setting register values into named, formatted settings grouped for display. Callers
 * feed collected values through addSetting, then call build with the hex register block. build
 * first computes the formula-defined settings from the collected values, then walks the configured
 * settings, looks up names and groups in the configuration's enum tables, joins multi-register
 * settings and formats each value. Collected and computed values share one index-to-value map, so
 * every formula argument must be added before build, and adding an index twice throws.
 */
package ru.pelrelix.ArchiveParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelrelix.Archive.Setting;
import ru.pelrelix.Archive.Settings;
import ru.pelrelix.ConfigFile.ConfigFile;
import ru.pelrelix.ConfigFile.SettingsValue;
import ru.pelrelix.XMLParser.FunctionArgument;
import ru.pelrelix.XMLParser.SettingFormula;
import ru.pelrelix.application.exception.InfoPortalException;

/**
 * Collects setting values by index, resolves settings computed by formulas
 * and builds the displayable settings grouped by setting group.
 */

public class SettingBuilder {

    /**
     * Configured setting descriptions from the configuration file; keys not present in
     * settingsValues are treated as formula settings.
     */
    private final Map<Integer, SettingsValue> settings;
    /**
     * Index to raw value, filled by addSetting and then by rec with formula results.
     */
    private final Map<Integer, Integer> settingsValues;
    private final ConfigFile conf;
    /**
     * Hex characters per 16-bit register in the settings block.
     */
    private static final int REG_SIZE = 4;

    public SettingBuilder(ConfigFile conf) {
        this.settings = conf.getSetting();
        this.conf = conf;
        this.settingsValues = new HashMap<>();
    }

    /**
     * Set the value for the required index.
     *
     * @param index           - setting index
     * @param settingsValue   - setting value
     * @throws InfoPortalException - when the index has already been set
     */
    public void addSetting(int index, int settingsValue) throws InfoPortalException {
        if (settingsValues.containsKey(index)) {
            throw new InfoPortalException("Ошибка файла конфигурации, повторяющиеся индексы уставок");
        } else {
            settingsValues.put(index, settingsValue);
        }
    }

    /**
     * Builds a ready-made settings table from the collected values.
     *
     * @param settingsBlock - hex string of setting registers, 4 characters per register
     * @return map with settings
     * @throws InfoPortalException - when the setting formulas cannot be resolved
     */
    public HashMap<Integer, Settings> build(String settingsBlock) throws InfoPortalException {
        // Must run first so formula results are in settingsValues before values are read below.
        buildDependencyChain();

        HashMap<Integer, Settings> buildSettings = new HashMap<>();

        for (Map.Entry<Integer, SettingsValue> entry : settings.entrySet()) {
            SettingsValue settingsValue = entry.getValue();
            // Only visible settings with a key other than -1 and a name in enum table 0 are shown;
            // a group missing from enum table 1 skips the setting.
            if (settingsValue.isVisible && entry.getKey() != -1 && conf.getEnumValue(0, settingsValue.index) != null) {
                if (conf.getEnumValue(1, settingsValue.group_id) == null) {
                    continue;
                }

                int value = settingsValues.get(settingsValue.index);

                // Groups are created lazily, keyed by the group's enum index and named by its enum
                // text.
                if (!buildSettings.containsKey(conf.getEnumValue(1, settingsValue.group_id).index)) {
                    buildSettings.put(conf.getEnumValue(1, settingsValue.group_id).index, new Settings(conf.getEnumValue(1, settingsValue.group_id).Value));
                }

                // multi-register setting: join with the already added setting of the same name
                if (settingsValue.registr != -1) {
                    // Joins this register with the earlier setting of the same name; the earlier
                    // setting stays in the list. Example with earlier 0x1A and block chunk "00FF":
                    // registr 0 gives 0x1A00FF, any other registr gives 0x00FF001A. The joined hex
                    // is read as 32 bits, so a high register of 0x8000 or more gives a negative int.
                    for (int i = 0; i < buildSettings.get(conf.getEnumValue(1, settingsValue.group_id).index).arrSettings.size(); i++) {
                        // The earlier register is matched by its displayed name, so two settings
                        // with the same name in one group both take part in the join.
                        if (buildSettings.get(conf.getEnumValue(1, settingsValue.group_id).index).arrSettings.get(i).getName().
                                get().equals(conf.getEnumValue(0, settingsValue.index).Value.toString())) {

                            if (settingsValue.registr == 0) {
                                value = Long.decode("0x" + Integer.toHexString(buildSettings.get(conf.getEnumValue(1, settingsValue.group_id).index).arrSettings.get(i).val) +
                                        settingsBlock.substring(settingsValue.position * REG_SIZE, settingsValue.position * REG_SIZE + REG_SIZE)).intValue();

                            } else {
                                // Here the earlier value is padded to four hex digits with %04x,
                                // because it becomes the low part; on the registr 0 path it is
                                // left unpadded as the leading part.
                                value = Long.decode("0x" + settingsBlock.substring(settingsValue.position * REG_SIZE, settingsValue.position * REG_SIZE + REG_SIZE) +
                                        String.format("%04x", buildSettings.get(conf.getEnumValue(1, settingsValue.group_id).index).arrSettings.get(i).val)).intValue();
                            }
                        }
                    }
                }

                // val_enum_id -1 means a numeric display; otherwise the raw value is used as the
                // key into enum table val_enum_id to get display text.
                if (settingsValue.val_enum_id == -1) {
                    buildSettings.get(conf.getEnumValue(1, settingsValue.group_id).index).addSettings(
                            new Setting(conf.getEnumValue(0, settingsValue.index).Value, getRepresentation(value, settingsValue.format_id),
                                    settingsValue.dimension, value, settingsValue.index, settingsValue.settingsGroupId, settingsValue.priority));

                } else {
                    // Any exception from the enum lookup falls back to numeric formatting,
                    // including a null result from getEnumValue, which makes reading .Value throw.
                    try {
                        buildSettings.get(conf.getEnumValue(1, settingsValue.group_id).index).addSettings(
                                new Setting(conf.getEnumValue(0, settingsValue.index).Value, conf.getEnumValue(settingsValue.val_enum_id, value).Value,
                                        settingsValue.dimension, value, settingsValue.index, settingsValue.settingsGroupId, settingsValue.priority));

                    } catch (Exception ex) {
                        buildSettings.get(conf.getEnumValue(1, settingsValue.group_id).index).addSettings(
                                new Setting(conf.getEnumValue(0, settingsValue.index).Value, getRepresentation(value, settingsValue.format_id),
                                        settingsValue.dimension, value, settingsValue.index, settingsValue.settingsGroupId, settingsValue.priority));

                    }
                }
            }
        }
        // Keyed by the group enum index; inside each group, settings are in map iteration order,
        // and Setting receives settingsGroupId rather than group_id.
        return buildSettings;
    }

    /**
     * Repeats rec passes until every formula setting has a value; a pass that resolves nothing
     * throws InfoPortalException. For example, if A needs B and B needs a collected value, both
     * resolve in one or two passes depending on iteration order, while A needing B and B needing A
     * stalls on the first pass and throws.
     */
    private void buildDependencyChain() throws InfoPortalException {
        // A ConcurrentHashMap lets rec remove entries while iterating its entrySet without a
        // ConcurrentModificationException.
        Map<Integer, SettingsValue> remainingSettings = new ConcurrentHashMap<>();
        for (Map.Entry<Integer, SettingsValue> entry : settings.entrySet()) {
            if (!settingsValues.containsKey(entry.getKey())) {
                remainingSettings.put(entry.getKey(), entry.getValue());
            }
        }
        if (remainingSettings.isEmpty()) {
            return;
        }
        int remainingCount = remainingSettings.size();
        do {
            rec(remainingSettings);
            if (remainingCount == remainingSettings.size()) {
                throw new InfoPortalException("Ошибка файла конфигурации, повторяющиеся индексы уставок");
            }
            remainingCount = remainingSettings.size();
        } while (!remainingSettings.isEmpty());
    }

    /**
     * Resolves every remaining formula whose index arguments all have values; non-index arguments
     * are used as literal numbers. A result is stored at once, so later entries in the same pass
     * can use it.
     */
    private void rec(Map<Integer, SettingsValue> remainingSettings) throws InfoPortalException {
        for (Map.Entry<Integer, SettingsValue> entry : remainingSettings.entrySet()) {
            SettingFormula settingFormula = entry.getValue().getFormula();
            boolean allArgumentsContains = true;
            for (FunctionArgument functionArgument : settingFormula.getArguments()) {
                if (functionArgument.isIndex() && !settingsValues.containsKey(functionArgument.getValue())) {
                    allArgumentsContains = false;
                    break;
                }
            }

            if (allArgumentsContains) {
                // A target index that already has a value is reported as a formula cycle.
                if (settingsValues.containsKey(entry.getValue().index)) {
                    throw new InfoPortalException("Ошибка файла конфигурации, зацикливание формул уставок");
                }
                List<Integer> arguments = new ArrayList<>();
                for (FunctionArgument functionArgument : settingFormula.getArguments()) {
                    if (functionArgument.isIndex()) {
                        arguments.add(settingsValues.get(functionArgument.getValue()));
                    } else {
                        arguments.add(functionArgument.getValue());
                    }
                }
                int result = settingFormula.aplay(arguments);
                settingsValues.put(entry.getValue().index, result);
                remainingSettings.remove(entry.getKey());
            }
        }
    }


    /**
     * Formats a raw value by format code; 65534 always shows as "----". Codes not listed fall back
     * to plain decimal text.
     */
    public static String getRepresentation(int val, Integer format) {
        String result = "";
        Integer value = val;
        if (value == 65534) return "----";
        switch (format) {
            case 0:

                return value.toString();
            // One implied decimal: 123 gives "12.3" and -45 gives "-4.5".
            case 1:

                if (value < 0) {
                    value = value * -1;
                    return "-" + (value / 10) + "." + (value % 10);
                }
                return (value / 10) + "." + (value % 10);
            // High byte and low byte separated by "ч", low byte padded: 517 (0x0205) gives "2ч05".
            case 67:

                if ((value % 256) < 10) return "" + (value / 256) + "ч0" + (value % 256);
                return "" + (value / 256) + "ч" + (value % 256);
            // Two implied decimals: 1205 gives "12.05".
            case 2:

                int tail = value % 100;
                result = (value / 100) + ".";
                if (tail < 10) result = result + "0";
                result = result + tail;

                return result;
            // Three implied decimals, padding the fraction to three digits: 12005 has fraction 5,
            // one digit, so two zeros are added and the result is "12.005".
            case 3:

                result = (value / 1000) + ".";
                int tmp = value % 1000;
                int nDigits = 1;
                while (tmp >= 10) {
                    tmp = tmp / 10;
                    nDigits = nDigits + 1;
                }
                for (int i = 0; i < (3 - nDigits); i++) result = result + "0";
                result = result + (value % 1000);
                return result;

            // 16-bit value where 32768 and above are negative, shown as 65535 minus the value:
            // 65530 gives "-5" and 100 gives "+100".
            case 21:
                if ((value - 32768) >= 0) return "-" + (65535 - value);
                else return "+" + value;

            // As 21 with one decimal: 65525 gives 10, so "-1.0", and 123 gives "+12.3".
            case 22:

                if ((value - 32768) >= 0) return "-" + ((65535 - value) / 10) + "." +
                        ((65535 - value) % 10);
                else return "+" + value / 10 + "." + (value % 10);

            // As 21 with two decimals: 1234 gives "+12.34" and 65435 gives 100, so "-1.00".
            case 23:

                if ((value - 32768) >= 0) return "-" + ((65535 - value) / 100) + "." +
                        (((65535 - value) % 100) / 10) + ((65535 - value) % 100 % 10);
                else return "+" + (value / 100) + "." +
                        ((value % 100) / 10) + (value % 100 % 10);

            // Lowercase hex without padding, the same as code 25.
            case 24:

                return Integer.toHexString(value);

            case 25:

                return Integer.toHexString(value);

            case 26:

                if (value < 0) {
                    value = value * -1;
                    return "-" + (value / 10) + "." + (value % 10);
                }

                return (value / 10) + "." + (value % 10);


            // Lowercase hex padded to four digits with an "h" suffix: 255 gives "00ffh".
            case 10: {
                String tmpHex = Integer.toHexString(value);
                for (int i = 0; i < (4 - tmpHex.length()); i++) result = result + "0";
                result = result + Integer.toHexString(value) + "h";

                return result;
            }


            // Offset by 32768: 32778 gives "+10", 32758 gives "-10" and 32768 gives "+0".
            case 4:
                if ((value - 32768) >= 0) return "+" + (value - 32768);
                else return "-" + (32768 - value) + "";

            // As 4 with one decimal: 32893 gives 125 above the offset, so "+12.5".
            case 5:
                if ((value - 32768) >= 0) return "+" + (value - 32768) / 10 + "." + (value - 32768) % 10;
                else return "-" + (32768 - value) / 10 + "." + (32768 - value) % 10;

            // Minutes as hours "ч" minutes, minutes padded: 125 gives "2ч05".
            case 6:
                if ((value % 60) < 10) return (value / 60) + "ч" + "0" + (value % 60);
                return (value / 60) + "ч" + "" + (value % 60);


            // Seconds as minutes "м" seconds: 65 gives "1м05".
            case 7:
                if ((value % 60) < 10) return (value / 60) + "м" + "0" + (value % 60);
                return (value / 60) + "м" + "" + (value % 60);


            // The hundreds are the month and the last two digits the day, printed day first and
            // padded: 305 gives "05/03".
            case 8:
                int month = value / 100;
                int date = value % 100;
                if (date < 10) result = "0";
                result = result + date + "/";
                if (month < 10) result = result + "0";
                result = result + month;
                return result;

            // The hundreds are hours and the last two digits minutes, both padded: 930 gives
            // "09:30".
            case 9:
                int hours = value / 100;
                int minutes = value % 100;
                if (hours < 10) result = "0";
                result = result + hours + ":";
                if (minutes < 10) result = result + "0";
                result = result + minutes;
                return result;

            default:

                return value.toString();

        }

    }
}
