package com.talnetor.examinationtreasure.base

/**
 * 视频目录，服务器的
 */
data class VideoServerMenuModel(
    val videoStatus: Int,
    val yearStatus: Int,
    val wrongStatus: Int,
    val videoImg: String?
)
