package com.talnetor.examinationtreasure.bean.b_main;

/**
 * 答题卡记录表
 */

public class BehaviorGridTable {
}
