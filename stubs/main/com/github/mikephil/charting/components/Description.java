// Stand-in for the charting library, written for this app (stubs/): plain bars, only what the app calls.
package com.github.mikephil.charting.components;

/** A line of text drawn at the chart's bottom right corner, moved in by the offsets. */
public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
