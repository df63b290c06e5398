package com.talnetor.libbielibrary

import android.view.View

internal object SecondNoOpClickListener: View.OnClickListener {
    override fun onClick(view: View?) {}
}
