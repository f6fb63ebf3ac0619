/*
 * Names the kinds of trend chart a viewer can be built for.
 */
package ru.pelrelix.application;

public enum ChartType {
    
    FATS_TREND,
    START_TREND,
    TREND_ALL
            
}
