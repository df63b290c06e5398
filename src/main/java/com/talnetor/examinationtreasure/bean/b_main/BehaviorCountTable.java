/*
 * Holds one answering-statistics record: an id, the position of the current item, and separate
 * running counts of correct and wrong answers. Each field has a plain getter and setter with no
 * checks, so any int, including a negative one, is stored as given.
 */
package com.talnetor.examinationtreasure.bean.b_main;

/**
 * 答题行为统计表
 */
public class BehaviorCountTable {
    private int id;
    private int currentItem;
    private int correctCount;
    private int errorCount;

    public int getCorrectCount() {
        return correctCount;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getId() {
        return id;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setId(int id) {
        this.id = id;
    }
}
