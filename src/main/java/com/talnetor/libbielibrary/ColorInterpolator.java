/*
 * Blends two ARGB colors linearly, channel by channel, for a given fraction.
 */
package com.talnetor.libbielibrary;

import android.graphics.Color;

public class ColorInterpolator {

    private int startColor;
    private int endColor;

    public ColorInterpolator(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Each channel is truncated toward zero, so fraction 0 gives the start color and 1 the end
     * color; e.g. red from 0 to 255 at 0.5 gives 127.
     */
    public int interpolate(float fraction) {
        int aStart = Color.alpha(startColor);
        int rStart = Color.red(startColor);
        int gStart = Color.green(startColor);
        int bStart = Color.blue(startColor);
        int aEnd = Color.alpha(endColor);
        int rEnd = Color.red(endColor);
        int gEnd = Color.green(endColor);
        int bEnd = Color.blue(endColor);

        int a = (int) (aStart + (aEnd - aStart) * fraction);
        int r = (int) (rStart + (rEnd - rStart) * fraction);
        int g = (int) (gStart + (gEnd - gStart) * fraction);
        int b = (int) (bStart + (bEnd - bStart) * fraction);
        return Color.argb(a, r, g, b);
    }
}
