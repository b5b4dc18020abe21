/*
 * Draws a square ring-shaped progress indicator: a full background ring, a filled disc inside it,
 * and an arc from the top whose sweep is proportional to progress out of 100. The constructor
 * reads the XML attributes and builds the three paints once. onMeasure fixes the size and derives
 * both ovals from the wider stroke, and onDraw only paints with those cached bounds. Setters
 * update a field and its paint, then redraw; the width setters also re-measure so the bounds
 * follow the new stroke.
 */
package com.welravo.mygenie.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welravo.mygenie.R;

public class CircularProgressBar extends View {

    /**
     * The oval both rings are stroked on. Both rects are created in readAttributes and filled in
     * onMeasure, so drawing relies on a measure pass having run.
     */
    private RectF arcBounds;
    private RectF innerBounds;

    private Paint backgroundPaint;
    private Paint innerPaint;
    private Paint progressPaint;

    private float progress = 0f;
    /**
     * These resource defaults are used when the XML leaves a width out. Field initialisers run
     * after super() returns, so getResources() is usable here.
     */
    private float progressBarWidth = getResources().getDimension(R.dimen.default_stroke_width);
    private float backgroundProgressBarWidth = getResources().getDimension(R.dimen.default_background_stroke_width);

    private int color = android.graphics.Color.WHITE;
    private int backgroundColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorAccent);
    private int innerBackgroundColor = android.graphics.Color.TRANSPARENT;
    /**
     * Canvas angles start at three o'clock and run clockwise, so -90 starts the arc at the top.
     */
    private int startAngle = -90;


    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        this.arcBounds = new RectF();
        this.innerBounds = new RectF();

        // Each read falls back to the field's current default.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CircularProgressBar, 0, 0);
        try {
            this.progress = attributes.getFloat(R.styleable.CircularProgressBar_cpb_progress, progress);
            this.progressBarWidth = attributes.getDimension(R.styleable.CircularProgressBar_cpb_progressbar_width, progressBarWidth);
            this.backgroundProgressBarWidth = attributes.getDimension(R.styleable.CircularProgressBar_cpb_progressbar_width_background, backgroundProgressBarWidth);
            this.color =
                    attributes.getInt(R.styleable.CircularProgressBar_cpb_progressbar_color,
                            color);
            this.backgroundColor =
                    attributes.getInt(R.styleable.CircularProgressBar_cpb_progressbar_color_background,
                            backgroundColor);
            this.innerBackgroundColor =
                    attributes.getInt(R.styleable.CircularProgressBar_cpb_progressbar_color_inner_background,
                            innerBackgroundColor);

        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            attributes.recycle();
        }

        // The paints are built after the reads so they carry the XML values; the setters later
        // change them in place.
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.backgroundPaint.setColor(backgroundColor);
        this.backgroundPaint.setStyle(Paint.Style.STROKE);
        this.backgroundPaint.setStrokeWidth(backgroundProgressBarWidth);

        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setColor(color);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(progressBarWidth);

        this.innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.innerPaint.setColor(innerBackgroundColor);
        this.innerPaint.setStyle(Paint.Style.FILL);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getBackgroundProgressBarWidth() {
        return backgroundProgressBarWidth;
    }

    public int getColor() {
        return color;
    }

    public int getInnerBackgroundColor() {
        return innerBackgroundColor;
    }

    public float getProgress() {
        return progress;
    }

    public float getProgressBarWidth() {
        return progressBarWidth;
    }

    /**
     * Draw order matters: the background ring, then the inner fill, then the progress arc last so
     * it lies on top. The sweep is 360 * progress / 100, so progress 25 gives 90 degrees, from the
     * top to three o'clock.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw background
        canvas.drawOval(arcBounds, backgroundPaint);

        // fill the area inside the ring
        canvas.drawOval(innerBounds, innerPaint);

        //draw progressbar
        float angle = 360 * progress / 100;
        canvas.drawArc(arcBounds, startAngle, angle, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int desiredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int size = Math.min(desiredWidth, desiredHeight);

        // keep the view square
        setMeasuredDimension(size, size);

        // The insets use the wider stroke. With size 200 and widths 10 and 6, strokeWidth is 10.
        // The arc bounds run from 5 to 195, so a 10-wide stroke centred on them reaches exactly 0
        // and 200. The inner bounds run from 10 to 190.
        float strokeWidth = progressBarWidth > backgroundProgressBarWidth ? progressBarWidth : backgroundProgressBarWidth;
        arcBounds.set(0 + strokeWidth / 2f,
                0 + strokeWidth / 2f,
                size - strokeWidth / 2f,
                size - strokeWidth / 2f);

        innerBounds.set(0 + strokeWidth,
                0 + strokeWidth,
                size - strokeWidth,
                size - strokeWidth);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    /**
     * A width change needs requestLayout so that onMeasure recomputes the insets for the new
     * stroke.
     */
    public void setBackgroundProgressBarWidth(float backgroundProgressBarWidth) {
        this.backgroundProgressBarWidth = backgroundProgressBarWidth;
        backgroundPaint.setStrokeWidth(backgroundProgressBarWidth);
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setInnerBackgroundColor(int innerBackgroundColor) {
        this.innerBackgroundColor = innerBackgroundColor;
        innerPaint.setColor(innerBackgroundColor);
        invalidate();
        requestLayout();
    }

    /**
     * Only the upper bound is clamped: 150 is stored as 100, and a negative value is kept as is.
     * Bounds don't depend on progress, so no re-measure is requested.
     */
    public void setProgress(float progress) {
        this.progress = progress <= 100 ? progress : 100;
        invalidate();
    }

    public void setProgressBarWidth(float progressBarWidth) {
        this.progressBarWidth = progressBarWidth;
        progressPaint.setStrokeWidth(progressBarWidth);
        requestLayout();
        invalidate();
    }
}
