/*
 * Describes one fast-block parameter; ConfigFile stores it keyed by position, so entries with
 * equal positions overwrite each other.
 */
package ru.pelrelix.ConfigFile;

public class FastBlockConfig {
    public String name = "";
    public int position = 0;
    public int format = 0;
    public double coefficient = 0;

    public FastBlockConfig(String name, int position, int format, double coefficient) {
        this.position = position;
        this.format = format;
        this.name = name;
        this.coefficient = coefficient;
    }

}
