package com.talnetor.libbielibrary;

/**
 * The dimensions of this library, as the generated R holds them.
 */
public final class Dimens {
    public static final int popUpTextXPadding = R.dimen.popUpTextXPadding;
}
