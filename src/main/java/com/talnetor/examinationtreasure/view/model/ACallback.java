/*
 * Base class that stubs out onData, so subclasses only need to implement the success and failure
 * callbacks.
 */
package com.talnetor.examinationtreasure.view.model;

public abstract class ACallback<T> implements ICallback<T> {

    @Override
    public void onData(T t) {}
}
