/*
 * Routes touches on a TextView's text to the clickable span under the finger: a press selects that
 * span's text, a release calls its onClick, and a press or release anywhere else clears the
 * selection. getInstance hands out one lazily created shared instance.
 */
package com.talnetor.examinationtreasure.extra;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchMovement extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only press and release are examined; moves and cancels skip straight to returning false,
        // without the superclass's handling.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Turns the view-relative touch point into layout coordinates: e.g. a tap at x=50 with
            // 16 px left padding and no scroll maps to x=34.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            // A zero-width range at the touched offset finds the spans covering that character; if
            // several overlap, only the first one returned is used.
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            Log.d("===", "length===" + links.length);
            if (links.length != 0) {
                ClickableSpan clickableSpan = links[0];
                if (action == MotionEvent.ACTION_UP) {
                    clickableSpan.onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(clickableSpan),
                            buffer.getSpanEnd(clickableSpan));
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }

        }
        return false;
    }

    private static LinkTouchMovement instance;

    public static LinkTouchMovement getInstance() {
        if (instance == null) {
            instance = new LinkTouchMovement();
        }
        return instance;
    }
}
