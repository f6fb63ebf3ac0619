/*
 * Names a map of integer masks; the map passed in is kept by reference.
 */
package ru.pelrelix.ConfigFile;

import java.util.HashMap;

public class Diagram {
    public String Name;
    public HashMap<Integer, Integer> masks;

    public Diagram(String Name, HashMap<Integer, Integer> masks) {
        this.masks = masks;
        this.Name = Name;
    }

}
