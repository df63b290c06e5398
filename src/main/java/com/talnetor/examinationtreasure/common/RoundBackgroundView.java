/*
 * Paints its whole measured area as one filled rounded rectangle, with color and corner radius
 * read from XML attributes when present, otherwise red and a radius of 20 pixels.
 */
package com.talnetor.examinationtreasure.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.talnetor.examinationtreasure.CustomStyleables;
import com.talnetor.examinationtreasure.R;

public class RoundBackgroundView extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rectF = new RectF();
    private float radius;//圆角半径
    public RoundBackgroundView(Context context) {
        this(context, null);
    }

    public RoundBackgroundView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundBackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = Color.RED;
        if (attrs != null) {
            Resources resources = context.getResources();
            // Resources.obtainAttributes reads only the attribute set itself, not styles or theme;
            // its roundColor and roundRadius entries give color and
            // radius, with the same defaults as the no-attribute case.
            TypedArray array = resources.obtainAttributes(attrs, CustomStyleables.RoundBackgroundView);
            color = array.getColor(R.styleable.RoundBackgroundView_roundColor, Color.RED);
            radius = array.getDimension(R.styleable.RoundBackgroundView_roundRadius, 20);
            array.recycle();
        } else {
            radius = 20;
        }
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        // The rectangle is refreshed from the measured size on each draw, so it follows size
        // changes without extra state.
        rectF.set(0, 0, width, height);
        canvas.drawRoundRect(rectF, radius, radius, mPaint);
    }
}
