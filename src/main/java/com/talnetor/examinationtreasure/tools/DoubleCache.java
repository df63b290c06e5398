/*
 * Holds items in two ordered lists, positive and negative, and records for each integer key which
 * list holds its item and at what index. put appends items for new keys. For a known key it moves
 * the stored item to the other list when asked, shifting indexes so each record keeps pointing at
 * its item, and otherwise ignores the new data. clearCaches resets the lists, the records and the
 * key string together.
 */
package com.talnetor.examinationtreasure.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoubleCache<T> implements IDoubleCache<T> {

    private final List<T> positiveList;
    private final List<T> negativeList;
    /**
     * Grows by "|key" for each new key, e.g. keys 3 then 7 give "|3|7"; moves between lists do not
     * append.
     */
    private String hashRecords;
    private final Map<String, Record> mRecords;

    /**
     * status true means the item sits in positiveList and false means negativeList; index is its
     * position in that list.
     */
    private static class Record {
        int index;
        boolean status;

        Record(int index, boolean status) {
            this.index = index;
            this.status = status;
        }
    }

    public DoubleCache() {
        positiveList = new ArrayList<>();
        negativeList = new ArrayList<>();
        mRecords = new HashMap<>();
        hashRecords = "";
    }

    /**
     * 清除缓存数据
     */
    public void clearCaches() {
        positiveList.clear();
        negativeList.clear();
        mRecords.clear();
        hashRecords = "";
    }

    /**
     * 缓存大小
     *
     * @return 返回缓存数据大小
     */
    @Override
    public int size() {
        return positiveList.size() + negativeList.size();
    }

    /**
     * 获取缓存数据
     *
     * @param type 如果传的不是 {@link IDoubleCache#positive} 就是 {@link IDoubleCache#negative}
     * @return 要获取的数据
     */
    @Override
    public List<T> get(int type) {
        // positive is -2 and negative is -1; any other type returns null. The live lists are
        // returned, not copies.
        if (type == positive) {
            return positiveList;
        } else if (type == negative) {
            return negativeList;
        }
        return null;
    }

    /**
     * 写入缓存
     *
     * @param key      数据 key
     * @param data     要缓存的数据
     * @param list     插入到的集合
     */
    @Override
    public void put(int key, T data, int list) {
        String key0 = String.valueOf(key);
        if (mRecords.containsKey(key0)) {
            final Record record = mRecords.get(key0);
            if (record == null) {
                return;
            }
            // E.g. negative holds [a,b,c] at indexes 0,1,2 and b moves: index 1 is removed, c's
            // record drops to 1, and b takes positiveList's old size as its index before being
            // appended.
            if (list == positive && !record.status) {
                final T moved = negativeList.remove(record.index);
                // 移除后，同一集合中后面的数据位置前移
                for (Record other : mRecords.values()) {
                    if (!other.status && other.index > record.index) other.index--;
                }
                record.index = positiveList.size();
                record.status = true;
                positiveList.add(moved);
            } else if (list == negative && record.status) {
                final T moved = positiveList.remove(record.index);
                // 移除后，同一集合中后面的数据位置前移
                for (Record other : mRecords.values()) {
                    if (other.status && other.index > record.index) other.index--;
                }
                record.index = negativeList.size();
                record.status = false;
                negativeList.add(moved);
            }
            return;
        }
        if (list == positive) {
            final Record record = new Record(positiveList.size(), true);
            mRecords.put(key0, record);
            positiveList.add(data);
        } else if (list != negative) {
            return;
        } else {
            final Record record = new Record(negativeList.size(), false);
            mRecords.put(key0, record);
            negativeList.add(data);
        }
        hashRecords += "|" + key0;
    }

}
