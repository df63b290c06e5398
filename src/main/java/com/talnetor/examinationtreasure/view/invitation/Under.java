package com.talnetor.examinationtreasure.view.invitation;

import com.talnetor.examinationtreasure.view.user.ISimple;
import com.talnetor.examinationtreasure.view.user.IUnder;

public class Under implements IUnder {
    private static Under instance;

    private Under() {
    }

    public static Under getInstance() {
        if (Under.instance == null)
            synchronized (Under.class) {
                if (Under.instance == null)
                    Under.instance = new Under();
            }
        return Under.instance;
    }


    /**
     * 用 source 中选出的字符替换 targets[0] 中对应位置的字符
     *
     * @param source  字符参数1
     * @param targets 字符参数2
     */
    @Override
    public void onCategoriesLoaded(String source, String[] targets) {
        ISimple simple = Simple.getInstance();
        int a = simple.lookupCode(source);
        int b = simple.lookupCode(targets[0]);
        char c = source.toCharArray()[a];
        char[] cs = targets[0].toCharArray();
        cs[b] = c;
        targets[0] = String.valueOf(cs);
    }

    /**
     * 把 parts[1] 中的字符循环写入 parts[2]
     *
     * @param parts 字符串组
     */
    @Override
    public void onItemsLoaded(String[] parts) {
        ISimple simple = Simple.getInstance();
        String e = parts[2];
        char[] k = parts[1].toCharArray();
        char[] kk = e.toCharArray();
        int length = k.length;
        int a = simple.lookupCode(parts[0]);
        int b = simple.lookupCode(parts[1]);
        for (int i = 0; i < b; i++) {
            kk[a % kk.length] = k[a % length];
            a++;
        }
        parts[2] = String.valueOf(kk);
    }
}
