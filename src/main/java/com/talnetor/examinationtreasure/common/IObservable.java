/*
 * Lets one observer at a time be set, notified with a value, or removed.
 */
package com.talnetor.examinationtreasure.common;

public interface IObservable<T> {
    void notifyObserver(T data);

    void setObserver(IObserver<T> observer);

    void removeObserver();
}
