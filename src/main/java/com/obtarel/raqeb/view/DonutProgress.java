/*
 * A custom ring view. setProgress clamps the value to 0..100, and onDraw turns it into a sweep
 * angle. Two arcs are drawn in a square centred in the view, with optional text in the middle.
 * Each setter calls invalidate, so a change shows on the next frame. The constructor takes an
 * AttributeSet, as used when the view is inflated from layout XML.
 */
package com.obtarel.raqeb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring showing a percentage: the finished part from the top clockwise, the rest in the
 * unfinished colour, and a text in the middle.
 */
public class DonutProgress extends View {

    /**
     * Progress scale; the sweep is progress * 360 / MAX.
     */
    private static final int MAX = 100;

    private int progress = 0;
    /**
     * Null means no text is drawn.
     */
    private String text;
    private int finishedStrokeColor = Color.rgb(66, 145, 241);
    private int unfinishedStrokeColor = Color.rgb(204, 204, 204);

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A 4 dp ring width converted to pixels for this screen's density; both arcs share it.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        // 14 sp, so the text follows the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /**
     * Clamped to 0..100.
     */
    public void setProgress(int progress) {
        // For example, 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = finishedPaint.getStrokeWidth();
        // The ring fits the shorter side. In a 120x100 view with a 4 px stroke, size is 100, left
        // is 12 and top is 2, giving bounds from 12,2 to 108,98. The half-stroke inset keeps the
        // centred stroke inside the view.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        ringBounds.set(left, top, left + size - stroke, top + size - stroke);

        // Multiplying by 360f before dividing keeps the fraction: 42 gives 151.2 degrees.
        float finishedSweep = progress * 360f / MAX;
        finishedPaint.setColor(finishedStrokeColor);
        unfinishedPaint.setColor(unfinishedStrokeColor);
        // The unfinished arc starts where the finished one ends, so they never overlap. At 100 its
        // sweep is 0, and at 0 it is a full circle.
        canvas.drawArc(ringBounds, -90 + finishedSweep, 360 - finishedSweep, false, unfinishedPaint);
        // -90 is twelve o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(ringBounds, -90, finishedSweep, false, finishedPaint);

        if (text != null) {
            // ascent is negative and descent positive, so subtracting their mean puts the text's
            // vertical middle at the view's centre.
            float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, getWidth() / 2f, textY, textPaint);
        }
    }
}
