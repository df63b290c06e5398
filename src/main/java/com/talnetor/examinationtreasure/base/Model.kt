package com.talnetor.examinationtreasure.base

import com.talnetor.examinationtreasure.bean.b_main.ShortTable

/**
 * 基础类 base
 */
class Model {
    /**
     * 题库数据实体类
     * @title 题干
     * @answerImg 题干图片
     * @original 原有的选项
     * @answerExplain 答案解析
     * @explainImg 解析图片
     * @basic 基础数据 是否单选，正确答案数量，是否回答，是否错误
     */
    data class QueryModel(
        val id: Int,
        val title: String,
        val answerImg: String,
        val original: List<Menu>, //原选项
        val answerExplain: String, //答案解析
        val explainImg: String, //解析图片
        val basic: BasicInformation
    )

    /**
     * 菜单列表
     * @param content 内容
     * @param isSelected 是否选中
     */
    data class Menu(
        val content: String?,
        val status: Int?,
        val basic: BasicInformation,
        var isSelected: Boolean = false
    )

    data class BehaviorReload(
        var id: String?, //记录主键,
        var currentItem: Int, //当前记录
        var correctCount: Int, //答对
        var errorCount: Int,//答错
        val menu: MutableList<GridStatus>,//导航
        var length: Int = -1 //问题总数
    )

    /**
     * 左滑右滑 记录 保存的对象列表
     * @param id 用户ID
     * @param titleId 题干Id
     */
    data class GridStatus(
        var id: String,
        var titleId: Int, //题干ID
        var tag: Tag = Tag(), //标记
        var wrongMenu: Wrong = Wrong(), //错题集
        var collect: CollectModel = CollectModel(), //收藏
        var error: Boolean = false, //错误
        var answered: Boolean = false, //是否回答
        var indexName: Int = -1 //当前标记名称
    )

    data class Tag(
        var isTag: Boolean = false,
        var tagContent: String = ""
    )

    /**
     * 收藏
     * @param id 收藏ID
     * @param titleId 题干Id
     */
    data class CollectModel(
        var id: String = "",
        var titleId: Int = -1,
        var isCollect: Boolean = false
    )

    /**
     * 基础数据
     * @param isSingle 是否为单选 默认单选
     * @param correctSum 对应问题的正确答案数量
     * @param isAnswered 是否回答 默认否
     * @param error 是否错误 默认否
     */
    data class BasicInformation(
        var isSingle: Boolean = true, //是否为单选,默认是单选
        var correctSum: Int = 0, //对应问题的正确答案数量
        var isAnswered: Boolean = false, //是否回答，默认否
        var error: Boolean = false //是否错误 默认否
    )

    /**
     * 错题集
     * @param id 用户ID
     * @param titleId 题干ID
     * @param createDate 答错时间
     */
    data class Wrong(
        var id: String = "",
        var titleId: Int = 0,
        var createDate: String = "",
        var correctCount: Int = 0,
        var userId: Int = 0
    )

    data class DBResult(
        val versionResult: VersionResult,
        val status: Int
    )

    /**
     *  数据库版本
     *  @param id 版本ID
     *  @param versionName 版本号
     */
    data class VersionResult(
        val id: Int,
        val versionName: String,
        val status: Int,
        val createDate: String,
        val msg: String
    )

    /**
     * 相册图片
     * @param id 相册ID
     * @param path 图片路径
     * @param bucketDisplayName 文件名称
     * @param count 文件数
     */
    data class PhotoList(
        val id: Int,
        val path: String,
        val bucketId: String,
        val bucketDisplayName: String,
        val count: Int
    )

    /**
     * 局域分析
     * @param versionName 版本号
     * @param status 是否管理员
     * @param titleList 试题列表
     * @param subjectList 科目列表
     * @param yearList 年份
     * @param specialList 特殊标签
     * @param sectionList 章末练习
     * @param shortAnswerList 简答题列表
     */
    data class LocalResolve(
        val subjectList: List<Subject>,
        val titleList: List<Title>,
        val specialList: List<Special>,
        val sectionList: List<Section>,
        val yearList: List<Year>,
        val shortAnswerList: List<ShortTable>,
        val versionName: String,
        val status: Int
    )

    /**
     * 错题集选项卡
     * @param menu 多个菜单
     * @param errorCount 错题数量
     */
    data class WrongModel(
        val menu: MutableList<ChapterMenu>,
        var errorCount: Int = 0
    )

    data class Title(
        val subject_id: Int,
        val explain_img: String?,
        val special_id: Int,
        val chooseStatus: Int,
        val tname: String,
        val answerExplain: String,
        val year_id: Int,
        val answerD1: String,
        val section_id: Int,
        val answerB1: String,
        val answerC2: Int,
        val answerC1: String,
        val answerD2: Int,
        val answerA2: Int,
        val answer_img: String?,
        val answerA1: String, //答案
        val answerB2: Int,
        val id: Int,
        val status: Int,
        val createDate: String
    )

    data class BannerList(
        val BannerInviteBean: MutableList<Banner>,
        val status: Int
    )

    data class Banner(
        val InviteUrl: String?,
        val title: String?,
        val content: String?,
        val status: Int,
        val id: Int
    )

    data class Section(
        val section_name: String,
        val id: Int
    )

    data class Special(
        val id: Int,
        val special_name: String
    )

    data class Subject(
        val subject_name: String,
        val id: Int,
        val grade: String
    )

    data class Year(
        val id: Int,
        val year_name: String
    )

    data class ChapterMenu(
        val sectionId: Int,
        val sum: Int,
        val title: String
    )


    data class UserPermissionModel(
        val resultList: MutableList<FeeSchedule>,
        val userYearMember: MutableList<UserPurchased>?,
        val userVideoMember: MutableList<UserMediaPermissionModel>?,
        val userWrongMember: MutableList<UserHighFrequencyPermissionModel>?,
        val status: Int
    )

    data class FeeSchedule(
        val id: Int,
        val yearName: String,
        val subjectId: String,
        val status: Int
    )

    data class UserPurchased(
        val createDate: String,
        val member_date: String,
        val subject_memberId: Int
    )

    data class UserMediaPermissionModel(
        val member_date: String
    )


    data class UserHighFrequencyPermissionModel(
        val member_date: String
    )


    /**
     * 用户可视开关状态
     * @param status 用户权限
     * @param userBean 用户实体
     */
    data class VisibleStatus(
        val status: Int,
        val userBean: VisibleStatusBranch
    )

    data class VisibleStatusBranch(

        val id: Int,
        val inspectStatus: Int,
        val versionName: String

    )

    data class SchoolWareList(
        val status: Int,
        val shoolWareList: MutableList<SchoolWareMenu>
    )

    data class SchoolWareMenu(
        val id: Int,
        val headImg: String,
        val phone: String,
        val money: String,
        val type: String,
        val place: String,
        val schoolName: String,
        val schoolIntroduce: String,
        val address: String
    )

    data class SchoolWareDetail(
        val status: Int,
        val shoolWareBean: SchoolWareInfo,
        val SchoolCourseBean: List<SchoolCourseMenu>
    )

    data class SchoolWareInfo(
        val address: String,
        val headImg: String,
        val money: Int,
        val phone: String,
        val place: String,
        val schoolName: String,
        val schoolIntroduce: String,
        val type: String,
        val content: String,
        val schoolCount: Int
    )


    data class SchoolCourseMenu(
        val courseName: String, //课程名称
        val courseImg: String, //课程图片
        val courseDate: String?, //课程日期
        val courseMoney: Int, //课程价格
        val schoolWareId: Int, //学校ID，来源
        val id: Int,
        val courseSum: String?, //课时
        val createDate: String //创建时间
    )
}
