/*
 * Draws a tank in two layers. First comes a clip shape, a circle or an inset square, inside which
 * two filled sine waves mark the water surface. Then an optional border is stroked over the edge.
 * Every setter stores its value and calls invalidate, so WaveHelper's animators cause a redraw on
 * each frame. Only the ratio fields, the shape and the paints decide the picture.
 */
package com.obtarel.raqeb.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a tank filled to a level with two waves (a lighter one behind), inside a square or
 * circular border. WaveHelper animates the ratios.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    /**
     * Wave height as a part of the view height.
     */
    private static final float AMPLITUDE_RATIO = 0.05f;

    /**
     * Starts half full. 0 puts the baseline at the bottom and 1 puts it at the top.
     */
    private float waterLevelRatio = 0.5f;
    /**
     * A shift above 1 wraps by itself because the sine is periodic.
     */
    private float waveShiftRatio = 0f;
    /**
     * False by default, so only the border is drawn until it is turned on.
     */
    private boolean showWave;
    private ShapeType shapeType = ShapeType.CIRCLE;

    /**
     * The paints and paths are reused on every frame so that onDraw does not allocate.
     */
    private final Paint behindWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        behindWavePaint.setStyle(Paint.Style.FILL);
        behindWavePaint.setColor(Color.parseColor("#28FFFFFF"));
        frontWavePaint.setStyle(Paint.Style.FILL);
        frontWavePaint.setColor(Color.parseColor("#3CFFFFFF"));
        borderPaint.setStyle(Paint.Style.STROKE);
        // Width 0 means no border: onDraw skips the stroke and does not inset the clip.
        borderPaint.setStrokeWidth(0);
    }

    public void setBorder(int width, int color) {
        // Width in pixels; it also insets the clip shape.
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behindWavePaint.setColor(behindWaveColor);
        frontWavePaint.setColor(frontWaveColor);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /**
     * 0 is empty, 1 is full.
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    /**
     * Horizontal shift of the waves as a part of one wave length, 0..1.
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is 0, and drawWave would divide by a zero width.
        if (width == 0 || height == 0) {
            return;
        }
        float border = borderPaint.getStrokeWidth();

        // save and restore confine the clip to the waves, so the border is drawn outside it.
        canvas.save();
        clipPath.reset();
        if (shapeType == ShapeType.CIRCLE) {
            // The radius shrinks by the whole border width. For example, a 100x80 view with a 4 px
            // border has its centre at 50,40 and a radius of 36.
            clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - border, Path.Direction.CW);
        } else {
            clipPath.addRect(border, border, width - border, height - border, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
        if (showWave) {
            // The wave behind runs a quarter length ahead of the front one.
            drawWave(canvas, width, height, waveShiftRatio + 0.25f, behindWavePaint);
            drawWave(canvas, width, height, waveShiftRatio, frontWavePaint);
        }
        canvas.restore();

        if (border > 0) {
            if (shapeType == ShapeType.CIRCLE) {
                // A stroke is centred on its path. With a minimum side of 80 and a border of 4 the
                // radius is 38, so the stroke covers 36 to 40 and its inner edge meets the clip.
                canvas.drawCircle(width / 2f, height / 2f, (Math.min(width, height) - border) / 2f, borderPaint);
            } else {
                // The half-border inset keeps the whole stroke inside the view.
                canvas.drawRect(border / 2f, border / 2f, width - border / 2f, height - border / 2f, borderPaint);
            }
        }
    }

    private void drawWave(Canvas canvas, int width, int height, float shift, Paint paint) {
        // Screen y grows downward, so a level of 0.75 in a 200 px view puts the baseline at y 50.
        float baseline = height * (1f - waterLevelRatio);
        // With 200 px the amplitude is 10 px, so the surface moves between y 40 and 60.
        float amplitude = height * AMPLITUDE_RATIO;
        wavePath.reset();
        // Starting at the bottom-left lets the closed path fill everything under the curve.
        wavePath.moveTo(0, height);
        // One vertex per pixel column. x / width runs from 0 to 1, so one full sine period spans
        // the width.
        for (int x = 0; x <= width; x++) {
            double angle = 2 * Math.PI * ((double) x / width + shift);
            wavePath.lineTo(x, baseline + (float) (amplitude * Math.sin(angle)));
        }
        // Going down the right edge and closing back to the start fills the water body.
        wavePath.lineTo(width, height);
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}
