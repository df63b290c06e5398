/*
 * Gathers one BehaviorCountTable and lists of BehaviorGridTable, CollectTable and WrongTable rows
 * into a single object that can be handed around together. No field has an initializer, so each
 * getter returns null until its matching setter has been called.
 */
package com.talnetor.examinationtreasure.bean;

import com.talnetor.examinationtreasure.bean.b_main.BehaviorCountTable;
import com.talnetor.examinationtreasure.bean.b_main.BehaviorGridTable;
import com.talnetor.examinationtreasure.bean.b_main.CollectTable;
import com.talnetor.examinationtreasure.bean.b_main.WrongTable;

import java.util.List;

/*
* 该javabean将多个表中的数据放在一起。
* */
public class BottomBean {
    /**
     * A single object, while the other three fields are lists.
     */
    private BehaviorCountTable behaviorCountTable;
    private List<BehaviorGridTable> behaviorGridTables;
    private List<CollectTable> collectTables;
    private List<WrongTable> wrongTables;

    public BehaviorCountTable getBehaviorCountTable() {
        return behaviorCountTable;
    }

    public List<BehaviorGridTable> getBehaviorGridTables() {
        return behaviorGridTables;
    }

    public List<CollectTable> getCollectTables() {
        return collectTables;
    }

    public List<WrongTable> getWrongTables() {
        return wrongTables;
    }

    public void setBehaviorCountTable(BehaviorCountTable behaviorCountTable) {
        this.behaviorCountTable = behaviorCountTable;
    }

    /**
     * Setters store the list reference they receive without copying it, so later changes to the
     * caller's list show through the getter.
     */
    public void setBehaviorGridTables(List<BehaviorGridTable> behaviorGridTables) {
        this.behaviorGridTables = behaviorGridTables;
    }

    public void setCollectTables(List<CollectTable> collectTables) {
        this.collectTables = collectTables;
    }

    public void setWrongTables(List<WrongTable> wrongTables) {
        this.wrongTables = wrongTables;
    }


}
