/*
 * Generic view contract: take data of type T, refresh, or report failure.
 */
package com.talnetor.examinationtreasure.view;

public interface IQueriedView<T> {
    void setData(T data);

    void notifyData();

    void failed();
}
