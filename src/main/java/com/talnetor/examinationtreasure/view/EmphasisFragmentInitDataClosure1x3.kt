package com.talnetor.examinationtreasure.view

class EmphasisFragmentInitDataClosure1x3(
        private val owner: EmphasisFragment
): (EmphasisFragment) -> Unit {
    override fun invoke(it: EmphasisFragment) {
        owner.showModal("数据加载失败，请稍后重试", owner.appInfo.windowWidth)
        owner.finishSelf()
    }
}
