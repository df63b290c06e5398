/*
 * Describes one entry as an icon id, a tag, an optional remark and an IAction callback; the
 * three-argument constructor leaves remark null until setRemark is called.
 */
package com.talnetor.examinationtreasure.bean;

import androidx.annotation.IdRes;

public class MeItems {

    private int icon;
    private String tag;
    private String remark;
    private IAction action;

    public MeItems() {
    }

    public MeItems(int icon,String tag,IAction action){
        this.icon = icon;
        this.tag = tag;
        this.action = action;
    }

    public IAction getAction() {
        return action;
    }

    public int getIcon() {
        return icon;
    }

    public String getRemark() {
        return remark;
    }

    public String getTag() {
        return tag;
    }

    public void setAction(IAction action) {
        this.action = action;
    }

    public void setIcon(@IdRes int icon) {
        this.icon = icon;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTag(String tag) {
        this.tag =tag;
    }
}
