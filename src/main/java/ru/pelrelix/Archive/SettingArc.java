/*
 * Holds an optional date range, lowDate to highDate, both null until set.
 */
package ru.pelrelix.Archive;

import java.time.LocalDateTime;

public class SettingArc {
    public LocalDateTime lowDate = null;
    public LocalDateTime highDate = null;
}
