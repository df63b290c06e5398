package com.talnetor.examinationtreasure.view

import java.util.concurrent.atomic.AtomicReference

class EmphasisFragmentInitDataClosure1x4(
        private val owner: EmphasisFragment,
        private val pos: AtomicReference<Int?>,
        private val hyperTextData: EmphasisFragment.WebHyperTextData
) : (EmphasisFragment) -> Unit {
    override fun invoke(it: EmphasisFragment) = with(owner) {
        pagesText.text = String.format("%d/%d", pos.get(), hyperTextData.titleList.size)
        mAdapter.items.addAll(hyperTextData.titleList)
        mAdapter.notifyDataSetChanged()
        recycle.scrollToPosition(pos.get()!! - 1)
        Unit
    }
}
