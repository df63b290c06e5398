package com.talnetor.examinationtreasure.view

import android.content.Intent

class EmphasisFragmentPaymentClosure1x1(
        private val owner: EmphasisFragment
) : PaymentFragment.PayCall() {
    override fun dismissLoading() {
        owner.hideLoading()
    }

    override fun onStartActivity(intent: Intent?) {
        owner.startActivity(intent)
    }

    override fun onToast(content: String) {
        owner.makeToast(content)
    }
}
