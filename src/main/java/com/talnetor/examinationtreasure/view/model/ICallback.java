/*
 * Generic callback with string-based success and failure results plus a typed data result.
 */
package com.talnetor.examinationtreasure.view.model;

/**
 * 回调接口
 */
public interface ICallback<T> {
    void onSuccess(String r);

    void onFailed(String r);

    void onData(T t);
}
