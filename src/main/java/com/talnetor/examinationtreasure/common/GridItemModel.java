/*
 * Supplies the tag by which GridItemDecoration groups consecutive items under one header.
 */
package com.talnetor.examinationtreasure.common;

public interface GridItemModel {
    String getTag();
}
