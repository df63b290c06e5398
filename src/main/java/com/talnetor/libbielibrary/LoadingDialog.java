/*
 * Wraps a non-cancelable AlertDialog built from a loading layout with a title text. needsShow
 * makes show act once: only the first show after construction or dismiss displays and sizes the
 * window, and dismiss re-arms it.
 */
package com.talnetor.libbielibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import com.talnetor.examinationtreasure.ViewIds;

public final class LoadingDialog {

    private final TextView titleView;
    private final androidx.appcompat.app.AlertDialog dialog;
    private final int dialogWidth;
    /**
     * True when the next show should display the dialog; show clears it and dismiss sets it.
     */
    private boolean needsShow;

    public LoadingDialog(@NotNull Context context, @NotNull ViewGroup viewParent, int width, @NotNull String title) {
        dialogWidth = width;
        needsShow = true;
        View root = LayoutInflater.from(context).inflate(LayoutIds.loading_dialog, viewParent, false);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(context).setView(root).create();
        dialog.setCancelable(false);
        titleView = root.findViewById(ViewIds._dialog_title);
        // An empty title keeps the layout's own text.
        if (title.length() > 0) titleView.setText(title);
    }

    public final void setTitle(@NotNull String title) {
        titleView.setText(title);
    }

    public final void show() {
        if (this.needsShow) {
            this.dialog.show();
            Window window = this.dialog.getWindow();
            // Returning here skips clearing needsShow, so the next show calls dialog.show again.
            if (window == null) return;
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The window is about a third of the given width; e.g. 1080 gives (int) 356.4 = 356.
            attributes.width = (int) (dialogWidth * 1.0F * 0.33F);
            window.setAttributes(attributes);
            window.setBackgroundDrawableResource(DrawableIds.loading_dialog_background);
            // A zero dim amount leaves the screen behind the dialog undimmed.
            window.setDimAmount(0);
        }
        needsShow = false;
    }

    public final void dismiss() {
        this.dialog.dismiss();
        needsShow = true;
    }
}
