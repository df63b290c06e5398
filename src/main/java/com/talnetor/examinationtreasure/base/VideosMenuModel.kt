/*
 * Video entry holding a play status, subject name and several video URLs.
 */
package com.talnetor.examinationtreasure.base

data class VideosMenuModel(val playStatus: Int, val subject_name : String, val video_big : String?, val video_long: String?, val sd_video_url: String?, val video_url: String?)
