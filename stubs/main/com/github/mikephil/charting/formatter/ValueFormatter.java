// Stand-in for the charting library, written for this app (stubs/): plain bars, only what the app calls.
package com.github.mikephil.charting.formatter;

/** Turns a value (bar height or axis position) into label text; the app overrides getFormattedValue. */
public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
