package com.talnetor.examinationtreasure.view.user;

public interface ISimple {
    int lookupCode(String course);//根据课程名字返回代码
}
