/*
 * One named trend series with its unit: string values by timestamp, plus optional integer factors
 * by timestamp.
 */
package ru.pelrelix.Archive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;

public class Trend {
    public String name;
    public String dim;
    private final HashMap<LocalDateTime, String> arrMeasureTrend;
    /**
     * Filled by StartTrendArr.addTrend when a record's additional condition matches.
     */
    public HashMap<LocalDateTime, Integer> factor;

    public Trend(String name, String dim) {
        this.name = name;
        this.dim = dim;
        this.arrMeasureTrend = new HashMap<>();
        this.factor = new HashMap<>();
    }

    /**
     * Moves the timestamp forward one nanosecond at a time until a free key is found, so no value
     * is overwritten; for example, with t and t+1ns taken, the value lands at t+2ns.
     */
    public void addTrend(LocalDateTime ldt, String value) {
        boolean flag = true;
        do {
            if (this.arrMeasureTrend.containsKey(ldt)) {
                LocalDate ld = ldt.toLocalDate();
                LocalTime lt = ldt.toLocalTime();
                LocalTime newLT = LocalTime.of(lt.getHour(), lt.getMinute(), lt.getSecond(), lt.getNano() + 1);
                ldt = LocalDateTime.of(ld, newLT);
            } else {
                this.arrMeasureTrend.put(ldt, value);
                flag = false;
            }
        } while (flag);
    }

    public HashMap<LocalDateTime, String> getArrMeasureTrend() {
        return this.arrMeasureTrend;
    }
}
