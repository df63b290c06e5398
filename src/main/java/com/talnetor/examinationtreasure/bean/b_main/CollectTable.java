/*
 * Carries one favourites row whose fields match the t_collect columns: a text id, the question id
 * that title_id points at in t_question, the user id, and a creation date kept as a string. The
 * accessors store and return values unchanged.
 */
package com.talnetor.examinationtreasure.bean.b_main;

public class CollectTable {
    private String id;
    private int titleId;
    private int userId;
    private String createDate;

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
