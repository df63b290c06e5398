/*
 * Callback that receives each value an IObservable notifies with.
 */
package com.talnetor.examinationtreasure.common;

public interface IObserver<T> {
    void onUpdate(T data);
}
