/*
 * A custom View that draws one multiple-choice option: a circled letter on the left and the option
 * text wrapped beside it. The constructor sets the letter and text paints from XML attributes or
 * from defaults. setData stores the letter index and the text and requests a new layout. onMeasure
 * computes the head circle's radius and an estimated height, and onDraw then reuses that radius,
 * so a measure pass must come before drawing. setCorrect and colorReset change how the circle is
 * filled and redraw the view.
 */
package com.talnetor.examinationtreasure.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.CustomStyleables;

public class OptionView extends View {
    private String title = "";

    /**
     * Fill state of the head circle: -2 means unfilled, and -1, 0 and 1 pick colorArr entries 0, 1
     * and 2 (offset by +1 in onDraw).
     */
    private int head_status = -2;
    /**
     * Letter offset from 'A': 0 draws "A" and 2 draws "C".
     */
    private int index = -1;
    /**
     * Set only in onMeasure, as the width of "A" plus half of headCirclePadding.
     */
    private float mRadius;
    private float headCirclePadding;
    private float leftPadding;

    /**
     * Holds color resource ids, not colors; onDraw resolves them with ContextCompat.getColor.
     */
    private int[] colorArr = {R.color.options_normal, R.color.red, R.color.blue};
    private TextPaint mHeadPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG), mTitlePaint;
    private Paint mHeadCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public OptionView(Context context) {
        this(context, null);
    }

    public OptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final Resources resources = getResources();
        int defColor = Color.parseColor("#333333");
        float defDimen = resources.getDimension(R.dimen.sp17);
        if (attrs != null) {

            // Unset attributes fall back to #333333 and sp17, the same values the no-attrs branch
            // uses.
            TypedArray ta = getResources().obtainAttributes(attrs, CustomStyleables.OptionView);
            final int hColor = ta.getColor(R.styleable.OptionView_optionHeadColor, defColor);
            final float hSize = ta.getDimension(R.styleable.OptionView_optionHeadSize, defDimen);
            final int tColor = ta.getColor(R.styleable.OptionView_optionTitleColor, defColor);
            final float tSize = ta.getDimension(R.styleable.OptionView_optionTitleSize, defDimen);

            mHeadPaint.setColor(hColor);
            mHeadPaint.setTextSize(hSize);
            mTitlePaint.setColor(tColor);
            mTitlePaint.setTextSize(tSize);
            ta.recycle();
        } else {
            mHeadPaint.setColor(defColor);
            mTitlePaint.setColor(defColor);
            mHeadPaint.setTextSize(defDimen);
            mTitlePaint.setTextSize(defDimen);
        }

        headCirclePadding = resources.getDimension(R.dimen.dp10);
        leftPadding = resources.getDimension(R.dimen.dp15);
        mHeadCirclePaint.setStrokeWidth(2.5f);
        mHeadCirclePaint.setColor(Color.parseColor("#CACACA"));
        setBackgroundResource(R.drawable.transparent_selector);
    }


    public void colorReset() {
        head_status = -2;
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {

        // Horizontally, the circle is centred one leftPadding plus one radius in from the left
        // padding. Vertically it sits at half the height, found by a right shift.
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        Paint.FontMetrics fm = this.mHeadPaint.getFontMetrics();
        double cx = getPaddingLeft() + this.mRadius + this.leftPadding;
        float cy = height >> 1;
        float headTextWidth = this.mHeadPaint.measureText("A");
        // This baseline centres the glyph box vertically: (height − top − bottom) / 2, where top
        // is negative and bottom is positive.
        float headBaseY = (height - fm.top - fm.bottom) / 2;
        // The text column starts after the circle's diameter and two leftPaddings. It also leaves
        // one leftPadding plus the right padding free on the right.
        int titleWidth = (int) (width - (int) (this.getPaddingLeft() + this.mRadius * 2 + leftPadding * 2) - this.getPaddingRight() - leftPadding);
        int titleLeft = (int) (getPaddingLeft() + this.mRadius * 2 + this.leftPadding * 2);
        if (head_status >= -1) {
            this.mHeadCirclePaint.setStyle(Paint.Style.FILL);
            this.mHeadCirclePaint.setColor(ContextCompat.getColor(getContext(), this.colorArr[head_status + 1]));
            canvas.drawCircle((float) cx, cy, this.mRadius, this.mHeadCirclePaint);
        }
        this.mHeadCirclePaint.setStyle(Paint.Style.STROKE);
        // The ring is drawn in every state, 5.5 px inside the radius, using the paint's current
        // color, which after a fill is that fill color.
        canvas.drawCircle((float) cx, cy, this.mRadius - 5.5F, this.mHeadCirclePaint);

        // The letter is centred using the width of "A" for every letter, not the width of the
        // letter actually drawn.
        canvas.drawText(String.valueOf((char) (this.index + 'A')), (float) (cx - headTextWidth / 2), headBaseY, this.mHeadPaint);

        // A line spacing multiplier of 1.4 must match the 1.4 factor in onMeasure, or the text
        // overflows or leaves a gap.
        StaticLayout titleLayout = new StaticLayout(this.title, this.mTitlePaint, titleWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.4f, 0, false);
        canvas.save();
        // The text is top-aligned, one leftPadding below the top padding, which matches the 2 ×
        // leftPadding margin added to the measured height.
        canvas.translate(titleLeft, getPaddingTop() + this.leftPadding);
        titleLayout.draw(canvas);
        canvas.restore();

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The radius must be known before the head width below and before any draw.
        this.mRadius = this.mHeadPaint.measureText("A") + (headCirclePadding / 2);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The space reserved for the head is wider than onDraw's text offset, so the line count is
        // only a wrap estimate.
        float headWidth = (mRadius * 2) + getPaddingLeft() + (leftPadding * 2) + (headCirclePadding);
        Paint.FontMetrics fm = this.mTitlePaint.getFontMetrics();
        float titleWidth = this.mTitlePaint.measureText(this.title);
        float titleHeight = fm.bottom - fm.top;
        // Estimated number of title lines for the width left beside the head circle, each drawn
        // 1.4 lines high (onDraw's line spacing)
        int fullLines = (int) (titleWidth / (widthSize - headWidth - (leftPadding * 2)));
        // This rounds the line count up. For example, text 500 px wide in a 200 px space gives 2
        // full lines with a remainder of 100, so 3 lines. At a line height of 40 and leftPadding
        // 30, the height is 40 × 1.4 × 3 + 60 = 228.
        int heightSize = (int) (titleHeight * 1.4f * (titleWidth % (widthSize - headWidth - (leftPadding * 2)) > 0 ? fullLines + 1 : fullLines) + (leftPadding * 2));
        // Both dimensions are forced to EXACTLY whatever the parent's mode, so the parent's width
        // is always taken in full.
        this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    /**
     * Accepts -1, 0 or 1, which index colorArr after the +1 offset in onDraw.
     */
    public void setCorrect(int status) {
        this.head_status = status;
        invalidate();
    }


    public void setData(int index, String title) {
        this.index = index;
        this.title = title;
        // The height depends on the text, so a new text needs a measure pass, not just a redraw.
        requestLayout();
    }
}
