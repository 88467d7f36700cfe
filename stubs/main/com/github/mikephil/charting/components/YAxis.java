// Stand-in for the charting library, written for this app (stubs/): plain bars, only what the app calls.
package com.github.mikephil.charting.components;

/** A vertical value axis, on the left or the right of the bars. */
public class YAxis extends AxisBase {
}
