/*
 * Video tag with its own URL, name and optional list of menu entries.
 */
package com.talnetor.examinationtreasure.base

data class VideosTagsModel(val video_url: String?, val subject_name: String?, val subjectVideoParentList : List<VideosMenuModel>?)
