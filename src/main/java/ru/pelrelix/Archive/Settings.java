/*
 * Named list of Setting objects for one group, filled through addSettings and read back as an
 * observable list for JavaFX views.
 */
package ru.pelrelix.Archive;

import java.util.ArrayList;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Settings {
    private String name;
    public ArrayList<Setting> arrSettings;

    public Settings(String name) {
        this.name = name;
        this.arrSettings = new ArrayList<Setting>();
    }

    public String getName() {
        return this.name;
    }


    public void addSettings(Setting set) {
        this.arrSettings.add(set);
    }


    /**
     * Sorts by index ascending, then keeps only entries whose groupId matches, and returns a new
     * list on each call, so adding to or removing from the result leaves arrSettings as it was.
     * Subtracting indexes orders correctly while they stay far from the int limits.
     */
    public ObservableList<Setting> getListSettings(int groupId) {

        return FXCollections.observableArrayList(arrSettings.stream()
                .sorted((o1, o2) -> {
                    int obj1 = o1.index;
                    int obj2 = o2.index;
                    return obj1 - obj2;
                })
                .filter(setting -> groupId == setting.groupId)
                .collect(Collectors.toList()));
    }


}
