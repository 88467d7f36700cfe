// Stand-in for the charting library, written for this app (stubs/): plain bars, only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * A view that draws one plain bar per entry of its data, scaled between the Y axis minimum and
 * maximum (or the data range where none is set), with axis lines, labels and value labels.
 */
public class BarChart extends View {
    private static final float VALUE_TEXT_DP = 9f;

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setScaleEnabled(boolean enabled) {
        // No-op: this stand-in has no touch zoom, so the scale is always fixed.
    }

    /**
     * Draws no legend, unlike the library's chart, which draws one by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas the library's chart shows its no-data
        // text.
        if (data == null) {
            return;
        }
        float d = getResources().getDisplayMetrics().density;

        // Ranges: X covers every entry with half a slot of room on each side.
        float dataMinY = Float.MAX_VALUE, dataMaxY = -Float.MAX_VALUE;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                dataMinY = Math.min(dataMinY, e.getY());
                dataMaxY = Math.max(dataMaxY, e.getY());
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
            }
        }
        if (minX > maxX) {
            return; // no entries
        }
        // Both Y axes share the left axis's range here, and any minimum or maximum set on the
        // right axis is ignored, unlike the library, where each Y axis keeps its own range.
        float yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : Math.min(0f, dataMinY);
        float yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : Math.max(0f, dataMaxY);
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        float xStart = minX - 0.5f, xEnd = maxX + 0.5f;

        // Y labels at a rounded step near (range / labelCount).
        float step = niceStep((yMax - yMin) / Math.max(1, axisLeft.getLabelCount()));
        int firstTick = (int) Math.ceil(yMin / step - 1e-4);
        int lastTick = (int) Math.floor(yMax / step + 1e-4);

        // Plot area: leave room for the axis labels and the value labels.
        float leftRoom = 4 * d, rightRoom = 4 * d, topRoom = 4 * d, bottomRoom = 4 * d;
        if (axisLeft.isEnabled()) {
            leftRoom += widestLabel(axisLeft, firstTick, lastTick, step, d) + 4 * d;
        }
        if (axisRight.isEnabled()) {
            rightRoom += widestLabel(axisRight, firstTick, lastTick, step, d) + 4 * d;
        }
        paint.setTextSize(VALUE_TEXT_DP * d);
        topRoom += paint.getFontSpacing();
        if (xAxis.isEnabled()) {
            paint.setTextSize(xAxis.getTextSize() * d);
            float xLabelRoom = paint.getFontSpacing() + 4 * d;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottomRoom += xLabelRoom;
            } else {
                topRoom += xLabelRoom;
            }
        }
        float left = getPaddingLeft() + leftRoom;
        float right = getWidth() - getPaddingRight() - rightRoom;
        float top = getPaddingTop() + topRoom;
        float bottom = getHeight() - getPaddingBottom() - bottomRoom;
        if (right <= left || bottom <= top) {
            return;
        }
        float xScale = (right - left) / (xEnd - xStart);
        float yScale = (bottom - top) / (yMax - yMin);

        // Horizontal grid lines and Y labels.
        paint.setStyle(Paint.Style.FILL);
        for (int i = firstTick; i <= lastTick; i++) {
            float v = i * step;
            float y = bottom - (v - yMin) * yScale;
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.argb(90, 160, 160, 160));
                paint.setStrokeWidth(d);
                canvas.drawLine(left, y, right, y, paint);
            }
            drawYLabel(canvas, axisLeft, v, left - 4 * d, y, Paint.Align.RIGHT, d);
            drawYLabel(canvas, axisRight, v, right + 4 * d, y, Paint.Align.LEFT, d);
        }

        // Bars (values clamped to the axis range, so they stay in the plot area), border and value labels.
        float baseValue = Math.max(yMin, Math.min(yMax, 0f));
        float baseY = bottom - (baseValue - yMin) * yScale;
        float halfBar = data.getBarWidth() * xScale / 2f;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float cx = left + (e.getX() - xStart) * xScale;
                float value = Math.max(yMin, Math.min(yMax, e.getY()));
                float y = bottom - (value - yMin) * yScale;
                rect.set(cx - halfBar, Math.min(y, baseY), cx + halfBar, Math.max(y, baseY));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(rect, paint);
                if (set.getBarBorderWidth() > 0f) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(set.getBarBorderWidth() * d);
                    paint.setColor(set.getBarBorderColor());
                    canvas.drawRect(rect, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    ValueFormatter f = set.getValueFormatter();
                    String text = f != null ? f.getFormattedValue(e.getY()) : String.valueOf(e.getY());
                    if (text != null) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(set.getValueTextColor());
                        paint.setTextSize(VALUE_TEXT_DP * d);
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(text, cx, rect.top - 2 * d, paint);
                    }
                }
            }
        }

        // X labels, one per entry (thinned to the label count), and vertical grid lines.
        if (xAxis.isEnabled()) {
            BarDataSet first = data.getDataSets().isEmpty() ? null : data.getDataSets().get(0);
            if (first != null) {
                int n = first.getEntries().size();
                int every = Math.max(1, (int) Math.ceil(n / (double) Math.max(1, xAxis.getLabelCount())));
                boolean atBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
                paint.setTextSize(xAxis.getTextSize() * d);
                Paint.FontMetrics fm = paint.getFontMetrics();
                float textY = atBottom ? bottom + 4 * d - fm.ascent : top - 4 * d - fm.descent;
                for (int i = 0; i < n; i += every) {
                    float xv = first.getEntries().get(i).getX();
                    float cx = left + (xv - xStart) * xScale;
                    if (xAxis.isDrawGridLinesEnabled()) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.argb(90, 160, 160, 160));
                        paint.setStrokeWidth(d);
                        canvas.drawLine(cx, top, cx, bottom, paint);
                    }
                    String text = xAxis.format(xv);
                    if (text == null) {
                        continue;
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(xAxis.getTextColor());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.save();
                    canvas.rotate(xAxis.getLabelRotationAngle(), cx, textY);
                    canvas.drawText(text, cx, textY, paint);
                    canvas.restore();
                }
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : top;
                drawLine(canvas, left, y, right, y, xAxis.getAxisLineColor(), xAxis.getAxisLineWidth() * d);
            }
        }

        // Y axis lines.
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            drawLine(canvas, left, top, left, bottom, axisLeft.getAxisLineColor(), axisLeft.getAxisLineWidth() * d);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            drawLine(canvas, right, top, right, bottom, axisRight.getAxisLineColor(), axisRight.getAxisLineWidth() * d);
        }

        // Description at the bottom right corner.
        if (description != null && description.isEnabled() && !description.getText().isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(description.getTextColor());
            paint.setTextSize(description.getTextSize() * d);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(),
                    getWidth() - getPaddingRight() - description.getXOffset() * d,
                    getHeight() - getPaddingBottom() - description.getYOffset() * d, paint);
        }
    }

    private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void drawYLabel(Canvas canvas, YAxis axis, float value, float x, float y, Paint.Align align, float d) {
        if (!axis.isEnabled()) {
            return;
        }
        String text = axis.format(value);
        if (text == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(axis.getTextSize() * d);
        paint.setTextAlign(align);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2f, paint);
    }

    private float widestLabel(YAxis axis, int firstTick, int lastTick, float step, float d) {
        paint.setTextSize(axis.getTextSize() * d);
        float widest = 0f;
        for (int i = firstTick; i <= lastTick; i++) {
            String text = axis.format(i * step);
            if (text != null) {
                widest = Math.max(widest, paint.measureText(text));
            }
        }
        return widest;
    }

    /** Rounds a raw step up to 1, 2, 2.5 or 5 times a power of ten. */
    private static float niceStep(float raw) {
        if (!(raw > 0f) || Float.isInfinite(raw)) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double nice = normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 2.5 ? 2.5 : normalized <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }
}
