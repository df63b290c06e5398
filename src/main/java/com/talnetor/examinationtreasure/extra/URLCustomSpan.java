/*
 * A span with no URL whose click is forwarded to the package-visible listener field, or ignored
 * while that field is null.
 */
package com.talnetor.examinationtreasure.extra;

import android.text.style.URLSpan;
import android.view.View;

public class URLCustomSpan extends URLSpan {
    SpanClickListener listener;

    protected URLCustomSpan() {
        super((String) null);
    }

    @Override
    public void onClick(View widget) {
        if (null != listener) {
            listener.onClick(widget);
        }
    }

    public interface SpanClickListener {
        void onClick(View widget);
    }

}
