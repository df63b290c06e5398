package com.talnetor.examinationtreasure;

/**
 * The attribute sets of the app's views, read by index; attrs.xml orders their attributes so.
 */
public final class CustomStyleables {
    public static final int[] YearLinearProgress = R.styleable.YearLinearProgress;
    public static final int[] RoundBackgroundView = R.styleable.RoundBackgroundView;
    public static final int[] ViewPagerIndicator = R.styleable.ViewPagerIndicator;
    public static final int[] LinearProgress = R.styleable.LinearProgress;
    public static final int[] OptionView = R.styleable.OptionView;
}
