package com.talnetor.libbielibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import kotlin.jvm.JvmOverloads;

import org.jetbrains.annotations.NotNull;
import com.talnetor.examinationtreasure.ViewIds;

public final class LoadingDialog {

    private final TextView titleView;
    private final androidx.appcompat.app.AlertDialog dialog;
    private final int dialogWidth;
    private boolean needsShow;

    @JvmOverloads
    public LoadingDialog(@NotNull Context context, @NotNull ViewGroup viewParent, int width, @NotNull String wTitle) {
        dialogWidth = width;
        needsShow = true;
        View root = LayoutInflater.from(context).inflate(LayoutIds.loading_dialog, viewParent, false);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(context).setView(root).create();
        dialog.setCancelable(false);
        View tvTitle = root.findViewById(ViewIds._dialog_title);
        titleView = (TextView) tvTitle;
        boolean formatted = wTitle.length() > 0;
        if (formatted) titleView.setText(wTitle);
    }

    public final void setTitle(@NotNull String txt) {
        titleView.setText(txt);
    }

    public final void show() {
        if (this.needsShow) {
            this.dialog.show();
            Window window = this.dialog.getWindow();
            if (window == null) return;
            WindowManager.LayoutParams _window = window.getAttributes();
            _window.width = (int) ((float) dialogWidth * 1.0F * 0.33F);
            _window.height = _window.height;
            window.setAttributes(_window);
            window.setBackgroundDrawableResource(DrawableIds.loading_dialog_background);
            window.setDimAmount(0);
        }
        needsShow = false;
    }

    public final void dismiss() {
        this.dialog.dismiss();
        needsShow = true;
    }
}
