/*
 * Describes one setting: its placement, format and enumeration ids, grouping, unit, register code
 * and visibility. It also holds a formula object that is fixed at construction and readable only
 * through getFormula. ConfigFile.setSettings keys it by a separate id, not by position.
 */
package ru.pelrelix.ConfigFile;

import ru.pelrelix.XMLParser.SettingFormula;

public class SettingsValue {
    /**
     * Boxed Integer, unlike the other numeric fields, so it holds null if the constructor receives
     * null.
     */
    public Integer position = 0;
    public int priority = 0;
    public int index = 0;
    public int group_id = 0;
    public int format_id = 0;
    public int val_enum_id = 0;
    public String dimension = "";
    public int registr = -1;//-1 - формат данных int 16 бит знаковое число
    /**
     * Set from its own constructor argument, independent of group_id.
     */
    public int settingsGroupId;
    public boolean isVisible;
    private final SettingFormula formula;

    public SettingsValue(Integer position, int priority, int index, int group_id, int format_id, int val_enum_id,
                         String dimension, int registr, int settingsGroupId, final SettingFormula formula, final boolean isVisible) {
        this.position = position;
        this.priority = priority;
        this.index = index;
        this.group_id = group_id;
        this.format_id = format_id;
        this.val_enum_id = val_enum_id;
        this.dimension = dimension;
        this.registr = registr;
        this.settingsGroupId = settingsGroupId;
        this.formula = formula;
        this.isVisible = isVisible;
    }

    public SettingFormula getFormula() {
        return formula;
    }
}
