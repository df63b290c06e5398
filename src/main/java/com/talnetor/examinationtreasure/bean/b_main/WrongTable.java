/*
 * Holds one wrong-answer row whose fields match t_wrong: a text id, the question and user ids, a
 * creation date string and a count of correct answers in a row.
 */
package com.talnetor.examinationtreasure.bean.b_main;

/**
 * 错题表
 */

public class WrongTable {
    private String id;
    private int titleId;
    private int userId;
    /**
     * The removal is not done here. The dw trigger on t_wrong deletes rows once an UPDATE leaves
     * correct_count above 2, for example when it is raised from 2 to 3.
     */
    private int correctCount; //0：错误状态;不为0：连续答案正确次数(超过2次，该数据删除)
    private String createDate;

    public int getCorrectCount() {
        return correctCount;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getId() {
        return id;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getUserId() {
        return userId;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
