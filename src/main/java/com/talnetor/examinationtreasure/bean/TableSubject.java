/*
 * One subject with id, name, grade and a current flag; the no-argument constructor leaves the
 * strings null and current false.
 */
package com.talnetor.examinationtreasure.bean;

/**
  * 用户所拥有的科目的信息。
  */
  
public class TableSubject {

    public int id;//科目id
    public String subject_name;//科目名称
    public String grade;//科目年份
    public boolean current;//是否是选中科目

    public TableSubject() {
    }

    public TableSubject( int id, String subject_name, String grade, boolean current) {

        this.id = id;
        this.subject_name = subject_name;
        this.grade = grade;
        this.current = current;
    }

}
