/*
 * Holds one short-answer or essay question row: id, title name and content, subject and year ids,
 * a type code, a status value and a creation date string. The snake_case fields subject_id and
 * year_id are reached through camelCase accessors, and toString renders every field on one line.
 */
package com.talnetor.examinationtreasure.bean.b_main;

/**
 * 简答题，论述题
 */

public class ShortTable {
    private int id;
    private int subject_id;
    private int year_id;
    private int type;
    private int status;
    private String createDate;
    private String titleContent;
    private String titleName;

    public ShortTable(){}

    /**
     * The argument order differs from the field order: titleName and titleContent come second and
     * third, before the int ids. Callers must therefore follow this signature, not the field list,
     * and the four adjacent ints can be swapped without a compile error.
     */
    public ShortTable(int id, String titleName, String titleContent, int subject_id, int year_id, int type, int status, String createDate) {
        this.id = id;
        this.titleName = titleName;
        this.titleContent = titleContent;
        this.subject_id = subject_id;
        this.year_id = year_id;
        this.type = type;
        this.status = status;
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getSubjectId() {
        return subject_id;
    }

    public String getTitleContent() {
        return titleContent;
    }

    public String getTitleName() {
        return titleName;
    }

    public int getType() {
        return type;
    }

    public int getYearId() {
        return year_id;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubjectId(int subject_id) {
        this.subject_id = subject_id;
    }

    public void setTitleContent(String titleContent) {
        this.titleContent = titleContent;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setYearId(int year_id) {
        this.year_id = year_id;
    }

    @Override
    public String toString() {
        // The status field is printed under the label selected, which matches the t_short column
        // named selected rather than the field name.
        return "ShortTable{" +
                "id=" + id +
                ", titleName='" + titleName + '\'' +
                ", titleContent='" + titleContent + '\'' +
                ", subject_id=" + subject_id +
                ", year_id=" + year_id +
                ", type=" + type +
                ", selected=" + status +
                ", createDate='" + createDate + '\'' +
                '}';
    }
}
