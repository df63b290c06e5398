package com.talnetor.examinationtreasure.view.user;

public interface IKeyIndex {
    int indexFor(String str);//根据字符串内容返回其中的一个下标
}
