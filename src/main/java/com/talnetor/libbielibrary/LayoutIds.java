package com.talnetor.libbielibrary;

/**
 * The layouts of this library's dialogs, as the generated R holds them.
 */
public final class LayoutIds {
    public static final int tips_dialog = R.layout.tips_dialog;
    public static final int loading_dialog = R.layout.loading_dialog;
    public static final int double_selection_dialog = R.layout.double_selection_dialog;
}
