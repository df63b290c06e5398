package com.talnetor.examinationtreasure.base

/**
 * 视频目录，本地的
 */
data class VideoLocalModel @JvmOverloads constructor(
    val isTag: Boolean,
    val title: String,
    val subtitle: String?,
    val videoUrlHD: String?,
    val videoUrlSD: String?,
    val doesNotHaveChildren: Boolean,
    val playStatus: Int = 0,
    var isPlaying: Boolean = false
)
