/*
 * Draws a horizontal progress bar: a rounded striped track, and over it a rounded gradient fill
 * whose width follows progress divided by max, striped again in the fill's colors. onMeasure
 * precomputes the stripe segments into lines, which onDraw reuses for both layers, so drawing
 * relies on measuring having run first. Colors, radius, max and progress come from XML attributes
 * or defaults. setMax does not redraw, so set it before setProgress, which invalidates.
 */
package com.talnetor.examinationtreasure.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.talnetor.examinationtreasure.CustomStyleables;
import com.talnetor.examinationtreasure.R;

public class YearLinearProgress extends View {
    private Paint linearPaint;
    private float max;
    private float progress;
    private Paint progressPaint;
    private float radius;
    /**
     * Stripe segments stored as x0, y0, x1, y1 groups, rebuilt on each measure.
     */
    private float[] lines;
    private int backgroundColor;
    private int endColor;
    private int startColor;
    private RectF rectF;
    private Path mPath;

    public YearLinearProgress(Context context) {
        this(context, null);
    }

    public YearLinearProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YearLinearProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = context.getResources();
        int defBackgroundColor = Color.parseColor("#ECECEC");
        int defStartColor = Color.parseColor("#FC9D53");
        int defEndColor = Color.parseColor("#FB894D");
        float defRadius = resources.getDimension(R.dimen.dp5);
        if (attrs != null) {
            TypedArray typedArray = resources.obtainAttributes(attrs, CustomStyleables.YearLinearProgress);
            int bgColor = typedArray.getColor(R.styleable.YearLinearProgress_barBackground, defBackgroundColor);
            int sColor = typedArray.getColor(R.styleable.YearLinearProgress_barColorStart, defStartColor);
            // The end color falls back to the start default. So when neither color is set, both
            // are equal and the check below swaps in the default start and end pair. Two equal
            // explicit colors are replaced the same way.
            int eColor = typedArray.getColor(R.styleable.YearLinearProgress_barColorEnd, defStartColor);
            float radius = typedArray.getDimension(R.styleable.YearLinearProgress_barRadius, defRadius);
            float max = typedArray.getFloat(R.styleable.YearLinearProgress_barMax, 0f);
            float progress = typedArray.getFloat(R.styleable.YearLinearProgress_barProgress, 0f);

            if (sColor == eColor) {
                sColor = defStartColor;
                eColor = defEndColor;
            }
            this.backgroundColor = bgColor;
            this.startColor = sColor;
            this.endColor = eColor;
            this.radius = radius;
            this.max = max;
            this.progress = progress;

            typedArray.recycle();
        } else {
            this.backgroundColor = defBackgroundColor;
            this.startColor = defStartColor;
            this.endColor = defEndColor;
        }
        this.linearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.rectF = new RectF();
        this.mPath = new Path();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // The track fills the area inside the padding. After drawing it, the canvas is clipped to
        // its rounded shape so the overlay and stripes stay inside the corners.
        rectF.set(getPaddingLeft(),
                getPaddingTop(),
                getMeasuredWidth() - getPaddingRight(),
                getMeasuredHeight() - getPaddingBottom()
        );
        linearPaint.setColor(backgroundColor);
        canvas.drawRoundRect(rectF, radius, radius, linearPaint);
        canvas.save();
        mPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.clipPath(mPath);
        linearPaint.setColor(Color.parseColor("#22ECECEC"));
        canvas.drawRect(rectF, linearPaint);
        linearPaint.setStrokeWidth(2.5f);
        linearPaint.setColor(Color.parseColor("#4FDCDCDC"));
        canvas.drawLines(lines, linearPaint);
        linearPaint.setStrokeWidth(0f);
        canvas.restore();

        // With no progress there is nothing more to draw. This check also keeps progress / max
        // from dividing by zero.
        if (max == 0 || progress == 0) {
            return;
        }
        // The fill's right edge is the inner width scaled by progress/max. For example, inner
        // width 300, progress 30 and max 120 put the edge 75 px right of the left padding.
        rectF.set(getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) * (progress / max),
                getMeasuredHeight() - getPaddingBottom()
        );
        // The gradient spans the whole inner width rather than just the fill, so a short fill
        // shows only the start of the color run. The shader is cleared afterwards so the
        // solid-color stripes below are not shaded.
        LinearGradient linearGradient = new LinearGradient(0, 0,
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                0, startColor, endColor, Shader.TileMode.CLAMP);
        progressPaint.setShader(linearGradient);
        canvas.drawRoundRect(rectF, radius, radius, progressPaint);
        progressPaint.setShader(null);

        canvas.save();
        // A fresh path limits the stripes to the filled part.
        mPath = new Path();
        mPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.clipPath(mPath);
        progressPaint.setColor(Color.parseColor("#08FB894D"));
        canvas.drawRect(rectF, progressPaint);
        progressPaint.setStrokeWidth(2.5f);
        progressPaint.setColor(Color.parseColor("#AAFF8041"));
        canvas.drawLines(lines, progressPaint);
        progressPaint.setStrokeWidth(0f);
        canvas.restore();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each stripe runs from (i+1)·0.75h at the bottom to i·0.75h at the top, and enough
        // stripes are made to span the width. For example, width 300 and height 20 give consVal 15
        // and size int(22.5)+1 = 23 stripes, which is 92 floats; the last stripe reaches x 345 at
        // the bottom.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        float height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int size = ((int) (width * 1.5f / height)) + 1;
        lines = new float[size << 2];
        int index = 0;
        for (int i = 0; i < size; i++) {
            float consVal = height * 0.75f;
            lines[index++] = (i + 1) * consVal;
            lines[index++] = height;
            lines[index++] = i * consVal;
            lines[index++] = getPaddingTop();
        }
    }

    /**
     * Only stores the value. The next redraw, such as the one setProgress triggers, uses it.
     */
    public void setMax(float max) {
        this.max = max;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
