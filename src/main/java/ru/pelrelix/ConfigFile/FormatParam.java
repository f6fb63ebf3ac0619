/*
 * Pairs an integer value with a format string for a parameter group.
 */
package ru.pelrelix.ConfigFile;

public class FormatParam {
    public int val = 0;
    public String form;

    public FormatParam(int val, String form) {
        this.val = val;
        this.form = form;
    }
}
