package com.talnetor.examinationtreasure.base

/**
 * 查询真题是否购买
 */
data class PermissionQueryModel(
    val userVideoMember: VideoServerMenuModel?
)
