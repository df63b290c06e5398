package com.talnetor.examinationtreasure.view.user;

public interface IUnder {
    void onCategoriesLoaded(String courseName,String[] categories);
    void onItemsLoaded(String[] items);
}
