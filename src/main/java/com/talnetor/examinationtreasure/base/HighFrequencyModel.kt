package com.talnetor.examinationtreasure.base

/**
 * 高频考点
 */
data class HighFrequencyModel(
    val titleBean1: List<HighFrequencyMenuModel>?,
    val titleBean2: List<HighFrequencyMenuModel>?,
    val titleBean3: List<HighFrequencyMenuModel>?,
    val titleBean4: List<HighFrequencyMenuModel>?,
    var level1Id: String = "",
    var level2Id: String = "",
    var level3Id: String = "",
    val status: Int
)
