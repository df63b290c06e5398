/*
 * Represents one objective question: its special, section, subject and year ids, a status value,
 * the wording, explanation text, two image paths and a list of answer options. Each option is a
 * nested Menu that holds its text and a flag marking it correct. An instance is either built empty
 * and filled through setters or built in one step through the full constructor. Nothing here
 * checks that the ids exist or that the options are consistent.
 */
package com.talnetor.examinationtreasure.bean.b_main;

import java.util.List;

/**
 * 试题表（主表）
 */

public class PrimaryTable {
    private int id;
    private int specialId;//专业ID
    private int sectionId;//章节ID
    private int subjectId;//科目ID
    private int yearId;//历年ID
    private int status;
    /**
     * The creation date is kept as text, matching the nVARCHAR create_date column of t_question,
     * so no date parsing happens here.
     */
    private String createDate;
    private String title;
    private String answerExplain;
    private String answerImgPath;
    private String explainImgPath;
    /**
     * This flag is set on its own; nothing here derives it from how many Menu entries are marked
     * right, so the two can disagree if they are set independently.
     */
    private boolean multiChoose;
    private List<Menu> menu;

    public PrimaryTable() {
    }
    /**
     * The parameters are positional, and five adjacent ints (specialId, sectionId, subjectId,
     * yearId, status) can be swapped without a compile error. The menu list reference is stored as
     * passed, so later changes to the caller's list show up here.
     */
    public PrimaryTable(int id, int specialId, int sectionId, int subjectId, int yearId, int status, String createDate, String title, String answerExplain, String answerImgPath, String explainImgPath, boolean multiChoose, List<Menu> menu) {
        this.id = id;
        this.specialId = specialId;
        this.sectionId = sectionId;
        this.subjectId = subjectId;
        this.yearId = yearId;
        this.status = status;
        this.createDate = createDate;
        this.title = title;
        this.answerExplain = answerExplain;
        this.answerImgPath = answerImgPath;
        this.explainImgPath = explainImgPath;
        this.multiChoose = multiChoose;

        this.menu = menu;
    }

    /**
     * Menu is static, so options can be created without an enclosing PrimaryTable. Its only
     * constructor needs both the text and the correctness flag.
     */
    public static class Menu {
        private String content;
        private boolean isRight;//是否是正确选项

        public Menu(String content, boolean isRight) {
            this.content = content;
            this.isRight = isRight;
        }

        public String getContent() {
            return content;
        }

        public boolean isRight() {
            return isRight;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setRight(boolean right) {
            isRight = right;
        }

    }

    public String getAnswerExplain() {
        return answerExplain;
    }

    public String getAnswerImgPath() {
        return answerImgPath;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getExplainImgPath() {
        return explainImgPath;
    }

    public int getId() {
        return id;
    }

    public List<Menu> getMenu() {
        return menu;
    }

    public int getSectionId() {
        return sectionId;
    }

    public int getSpecialId() {
        return specialId;
    }

    public int getStatus() {
        return status;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getTitle() {
        return title;
    }

    public int getYearId() {
        return yearId;
    }

    public boolean isMultiChoose() {
        return multiChoose;
    }

    public void setAnswerExplain(String answerExplain) {
        this.answerExplain = answerExplain;
    }

    public void setAnswerImgPath(String answerImgPath) {
        this.answerImgPath = answerImgPath;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setExplainImgPath(String explainImgPath) {
        this.explainImgPath = explainImgPath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMenu(List<Menu> menu) {
        this.menu = menu;
    }

    public void setMultiChoose(boolean multiChoose) {
        this.multiChoose = multiChoose;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public void setSpecialId(int specialId) {
        this.specialId = specialId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYearId(int yearId) {
        this.yearId = yearId;
    }
}
