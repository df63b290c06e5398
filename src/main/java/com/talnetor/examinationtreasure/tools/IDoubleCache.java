package com.talnetor.examinationtreasure.tools;

import java.util.List;

public interface IDoubleCache<T> {
    int positive = -2;
    int negative = -1;

    /**
     * 缓存大小
     *
     * @return 返回缓存数据大小
     */
    int size();

    /**
     * 获取缓存数据
     *
     * @param type 如果传的不是 {@link IDoubleCache#positive} 就是 {@link IDoubleCache#negative}
     * @return 要获取的数据
     */
    List<T> get(int type);

    /**
     * 写入缓存
     *
     * @param key      数据 key
     * @param data     要缓存的数据
     * @param list     插入到的集合
     */
    void put(int key, T data, int list);

}
