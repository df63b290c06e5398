/*
 * Top-level video response: a status code and an optional list of video tags.
 */
package com.talnetor.examinationtreasure.base

data class VideosModel(val status : Int, val subjectVideoList : List<VideosTagsModel>?)
