/*
 * Holds one displayed setting: JavaFX string properties for its name, its formatted value and a
 * label that joins name and unit, plus the raw number, index, group and priority as public fields.
 */
package ru.pelrelix.Archive;

import javafx.beans.property.SimpleStringProperty;

public class Setting {
    private SimpleStringProperty Value;
    private SimpleStringProperty Name;
    private final SimpleStringProperty Names;
    /**
     * val is the raw number behind the text in Value, index is what toString returns and what
     * Settings sorts by, and groupId is what Settings.getListSettings filters on.
     */
    public int index, val, groupId, priority;


    public Setting(String Name, String Value, String dimension, int val, int index, int groupId, int priority) {
        this.val = val;
        this.index = index;
        this.Name = new SimpleStringProperty(Name);
        this.Value = new SimpleStringProperty(Value);
        // With dimension null or empty, Names is just Name. Otherwise it is "Name, dimension", e.g.
        // "Pressure, bar".
        if (dimension == null || dimension.equals("")) this.Names = new SimpleStringProperty(Name);
        else this.Names = new SimpleStringProperty(Name + ", " + dimension);
        this.groupId = groupId;
        this.priority = priority;
    }

    public String toString() {
        return Integer.toString(index);
    }

    public SimpleStringProperty getValue() {
        return Value;
    }

    /**
     * Replaces the property object instead of setting its text, so a property fetched earlier
     * through getValue keeps the old text.
     */
    public void setValue(String val) {
        this.Value = new SimpleStringProperty(val);
    }

    public SimpleStringProperty getName() {
        return Name;
    }

    public SimpleStringProperty getNames() {
        return Names;
    }

    /**
     * Names is built once in the constructor and keeps the old name after this call.
     */
    public void setName(String Name) {
        this.Name = new SimpleStringProperty(Name);

    }


}
