/*
 * Collects trend series from archive records, keyed by trend name, with a start time, a mask and a
 * count of added records. addTrend reads the configuration's measure description for each record
 * parameter and appends the value to the matching Trend, creating it on first use. getTimeString
 * renders the start time for display.
 */
package ru.pelrelix.Archive;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;

import ru.pelrelix.ConfigFile.ConfigFile;

public class StartTrendArr {
    public String name;
    public LocalDateTime time;
    public HashMap<String, Trend> arrTrend;
    public int size, mask;

    public StartTrendArr(String name, LocalDateTime time, int mask) {
        this.name = name;
        this.time = time;
        this.mask = mask;
        this.arrTrend = new HashMap<String, Trend>();
        this.size = 0;

    }

    /**
     * Builds dd/MM/yyyy HH:mm:ss by hand, padding each field except the year to two digits with a
     * leading zero.
     */
    public String getTimeString() {
        int day = this.time.getDayOfMonth();
        StringBuffer sb = new StringBuffer();

        if (day < 10) sb.append("0").append(day);
        else sb.append(day);
        sb.append("/");
        int month = this.time.getMonthValue();
        if (month < 10) sb.append("0").append(month);
        else sb.append(month);
        sb.append("/");
        sb.append(this.time.getYear());

        sb.append(" ");


        // month is reused as a scratch variable for the hour, minute and second.
        month = this.time.getHour();
        if (month < 10) sb.append("0" + month);
        else sb.append(month);
        sb.append(":");

        month = this.time.getMinute();
        if (month < 10) sb.append("0" + month);
        else sb.append(month);
        sb.append(":");


        month = this.time.getSecond();
        if (month < 10) sb.append("0").append(month);
        else sb.append(month);

        return sb.toString();

    }

    public void addTrend(Record rec, ConfigFile conf) {

        LocalDateTime LDT = rec.getDataTimeAll();

        // Parameter i is read together with the measure description at the same position i, so the
        // record's parameter order must match the configuration's measure order.
        for (int i = 0; i < rec.getParametersSzie(); i++) {

            int pos = i;
            if (conf.getMeasure(pos).isTrends) {

                String nameTrend = conf.getMeasure(pos).name;
                String dimTrend = conf.getMeasure(pos).demension;

                if (!this.arrTrend.containsKey(nameTrend)) {
                    this.arrTrend.put(nameTrend, new Trend(nameTrend, dimTrend));
                }
                // A pos of -1 means no additional condition; otherwise, when the parameter at that
                // position equals additional.val, the factor is stored under this record's
                // timestamp.
                if (conf.getMeasure(pos).additional.pos != -1) {
                    int val = rec.getParameter(conf.getMeasure(pos).additional.pos);
                    if (val == conf.getMeasure(pos).additional.val)
                        this.arrTrend.get(nameTrend).factor.put(LDT, conf.getMeasure(pos).additional.factor);
                }

                // A timestamp already in the series is shifted by one nanosecond, once only. LDT
                // keeps the shift for the remaining parameters of this record, so later trends and
                // factors are stored under the shifted time.
                if (this.arrTrend.get(nameTrend).getArrMeasureTrend().containsKey(LDT)) {
                    LocalTime lt = LocalTime.of(LDT.getHour(), LDT.getMinute(), LDT.getSecond(), LDT.toLocalTime().getNano() + 1);
                    LDT = LocalDateTime.of(LDT.toLocalDate(), lt);
                }
                this.arrTrend.get(nameTrend).getArrMeasureTrend().put(LDT, Integer.toString(rec.getParameter(i)));

            }
        }
        // size counts records passed in, not stored points.
        this.size++;
    }
}
