/*
 * Single no-argument callback that MeItems stores and returns from getAction.
 */
package com.talnetor.examinationtreasure.bean;

public interface IAction {
    void invoke();
}
