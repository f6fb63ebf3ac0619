/*
 * One enumeration entry; the constructor takes color before the text Value.
 */
package ru.pelrelix.ConfigFile;

public class EnumValue {
    public int index = 0;
    public String Value;
    public String Color;

    public EnumValue(int index, String color, String Value) {
        this.index = index;
        this.Color = color;
        this.Value = Value;
    }
}
