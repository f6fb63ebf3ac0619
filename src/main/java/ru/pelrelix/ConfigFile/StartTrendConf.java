/*
 * Trend trigger record; the constructor takes time before count, the reverse of the field order.
 */
package ru.pelrelix.ConfigFile;

public class StartTrendConf {
    public int count = 0;
    public int time = 0;
    public int mask = 0;

    public StartTrendConf(int time, int count, int mask) {
        this.time = time;
        this.count = count;
        this.mask = mask;
    }
}
