/*
 * Wraps an AlertDialog that is not cancelable by default and uses the dialog_round_white_bg window
 * background. One constructor shows a caller's view; the other inflates a prompt layout, fills its
 * title and two button texts, and forwards button clicks with this wrapper to OnViewClick. show()
 * sizes the window to 65% of windowWidth.
 */
package com.talnetor.examinationtreasure.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnetor.examinationtreasure.R;

public class PromptDialog {

    private View contentView;
    private AlertDialog dialog;
    /**
     * Width in pixels that show() scales; it starts at 0, so set it or call show(int) before
     * showing.
     */
    public int windowWidth;

    public PromptDialog(Context context, View view) {
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_round_white_bg);
        }
        // Only this constructor keeps the view for getView().
        contentView = view;
    }

    public PromptDialog(Context context, String item_title, String confirm, String cancel, ViewGroup parent, final OnViewClick click) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, parent, false);
        TextView titleView = view.findViewById(R.id._item_title),
                negativeButton = view.findViewById(R.id._cancel),
                positiveButton = view.findViewById(R.id._confirm);
        titleView.setText(item_title);
        negativeButton.setText(cancel);
        positiveButton.setText(confirm);
        // Both buttons pass the wrapper itself, so the listener can dismiss or hide it.
        negativeButton.setOnClickListener(v -> click.onNegativeClick(v, PromptDialog.this));
        positiveButton.setOnClickListener(v -> click.onPositiveClick(v, PromptDialog.this));
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_round_white_bg);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public View getView() {
        return contentView;
    }

    public void hide() {
        if (dialog.isShowing()) {
            dialog.hide();
        }
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
        // The width is set after show(), on the shown window; a windowWidth of 1080 gives 702
        // pixels.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (windowWidth * 0.65f);
            window.setAttributes(lp);
        }
    }

    public void show(int width) {
        // Stores the width so later plain show() calls reuse it.
        windowWidth = width;
        show();
    }

    public interface OnViewClick {
        void onNegativeClick(View view, PromptDialog dialog);

        void onPositiveClick(View view, PromptDialog dialog);

    }
}
