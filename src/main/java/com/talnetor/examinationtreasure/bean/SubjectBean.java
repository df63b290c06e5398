/*
 * Pairs a status code with a list of TableSubject entries.
 */
package com.talnetor.examinationtreasure.bean;

import java.util.List;

public class SubjectBean {
    public List<TableSubject> subjectList;
    public int status;

}
