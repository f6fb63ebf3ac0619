/*
 * Describes one measured parameter with its placement, display format, enumeration link, value
 * bounds, trend flag, special values and optional additional terms. ConfigFile keys measures by
 * position, so getMeasure(position) finds them.
 */
package ru.pelrelix.ConfigFile;

import java.util.ArrayList;

public class MeasureValue {
    public int position = 0;
    public int priority = 0;
    public int xml_pos = 0;//позция в XML файле индекс
    public String name;
    public int formatID = 0;
    public int enum_id = 0;
    public String demension;
    public int max_size = 0;
    public int min_size = 0;
    public boolean isTrends = false;
    public ArrayList<Integer> spec_val = new ArrayList<Integer>(); // Особое положение уставки
    public AdditionalTerms additional;

    /**
     * Argument order puts max_size before min_size, the same as the field order.
     */
    public MeasureValue(int position, int priority, int xml_pos, String name, int formatID, int enum_id, String demension, int max_size, int min_size, boolean isTrends, ArrayList<Integer> spec_val,
                        AdditionalTerms additional) {
        this.position = position;
        this.priority = priority;
        this.xml_pos = xml_pos;
        this.name = name;
        this.formatID = formatID;
        this.enum_id = enum_id;
        this.demension = demension;
        this.max_size = max_size;
        this.min_size = min_size;
        this.isTrends = isTrends;
        // Replaces the field's initial empty list with the caller's list by reference, so a null
        // argument leaves spec_val null.
        this.spec_val = spec_val;
        this.additional = additional;
    }
}
