/*
 * Draws a row of tab titles, a grey baseline and a short red rounded marker under the selected
 * title. onSizeChanged splits the free width into equal margins, or shrinks the text when the
 * titles do not fit, and onDraw and indicatorLeft reuse that margin and text size. Widths are
 * estimated as character count times textSize, not measured.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Context;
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

import java.util.List;

public class ViewPagerIndicator extends View {

    /**
     * onDraw highlights every selected entry, while indicatorLeft uses only the first one.
     */
    public static class IndicatorData {
        public boolean selected = false;
        public String title;

        public IndicatorData(String title, boolean selected) {
            this.title = title;
            this.selected = selected;
        }
    }


    private List<IndicatorData> list;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float margin;

    private float textSize;
    private int selectColor;
    private int normalColor;

    //View 几何数据
    private int width;
    private int height;

    private int indicatorLineWidth = 12;
    private int textY;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Text size comes from indicatorTextSize in XML, else from the sp17 dimension;
        // onSizeChanged may shrink it later.
        float defaultTextSize = getResources().getDimension(R.dimen.sp17);
        TypedArray array;
        if (attrs != null) {
            array = getResources().obtainAttributes(attrs, CustomStyleables.ViewPagerIndicator);
            textSize = array.getDimension(R.styleable.ViewPagerIndicator_indicatorTextSize, defaultTextSize);
            array.recycle();
        } else {
            textSize = defaultTextSize;
        }

        selectColor = Color.parseColor("#333333");
        normalColor = Color.parseColor("#999999");

        mPaint.setColor(Color.BLACK);
        // FILL_AND_STROKE lets the stroke width of 2 set in onDraw thicken the selected title's
        // glyphs.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private RectF rectF = new RectF();

    /**
     * Sums title lengths up to and including the first selected entry, which leaves i at that
     * entry's index. Example: margin 253.3, textSize 40, two 4-character titles with the second
     * selected gives 2*253.3 + 320 - 80 - 12 = 734.7. That title spans 666.7 to 826.7, so the
     * 12-pixel marker ends at its centre, 746.7.
     */
    private float indicatorLeft() {
        int w = 0;
        int i = 0;
        for (; i < list.size(); i++) {
            IndicatorData t = list.get(i);
            w += t.title.length();
            if (t.selected) {
                break;
            }
        }
        //指示线对准选中标题的中心
        return (i + 1) * margin + (w * textSize) - list.get(i).title.length() / 2F * textSize - indicatorLineWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (list == null || list.size() == 0) return;

        int x = 0;
        for (int i = 0; i < list.size(); i++) {
            IndicatorData e = list.get(i);
            if (e.selected) {
                mPaint.setStrokeWidth(2F);
                mPaint.setColor(selectColor);
            } else {
                mPaint.setStrokeWidth(0F);
                mPaint.setColor(normalColor);
            }
            // Title i starts after i+1 margins plus the widths of the earlier titles, and each of
            // those widths is truncated when added to the int x.
            canvas.drawText(e.title, x + margin * (i + 1), textY, mPaint);
            x += e.title.length() * textSize;
        }

        mPaint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawLine(0, height - 3F, width, height - 3F, mPaint);

        mPaint.setColor(Color.parseColor("#DF5D53"));
        float left = indicatorLeft();
        rectF.set(left, height - 7F, left + indicatorLineWidth, height);
        canvas.drawRoundRect(rectF, 15F, 15F, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        if (list != null && list.size() > 0) {
            int count = 0;
            for (IndicatorData e : list) {
                count += e.title.length();
            }

            // Example: width 1080 and two 4-character titles at textSize 40 leave 760 pixels, so
            // margin = 760/3 = 253.3 at both ends and between the titles.
            float surplus = width - (count * textSize);
            if (surplus > 0) {
                margin = surplus / (list.size() + 1);
            } else {
                // If the titles fill or overflow the width, margin is fixed at dp50 and the text
                // shrinks: a 150-pixel margin, three 4-character titles and width 720 give
                // textSize (720-600)/12 = 10.
                margin = getResources().getDimension(R.dimen.dp50);
                float t = margin * list.size() + margin;
                textSize = (width - t) / count;
            }

            mPaint.setTextSize(textSize);
            textY = (int) (height * 0.66);
        }
    }

    /**
     * margin, textSize and textY are only computed in onSizeChanged, so the list should be set
     * before the view is sized. The list is stored before the checks, so a rejected null or empty
     * list still replaces the old one.
     */
    public void setTitle(List<IndicatorData> list) {
        this.list = list;
        if (list == null) throw new NullPointerException();
        if (list.size() == 0) throw new IllegalArgumentException("array must not empty.");
        invalidate();
    }

}
