package com.talnetor.examinationtreasure.view.invitation;

import com.talnetor.examinationtreasure.view.user.IKeyIndex;
import com.talnetor.examinationtreasure.view.user.IKeyMixer;

public class KeyMixer implements IKeyMixer {
    private static KeyMixer instance;

    private KeyMixer() {
    }

    public static KeyMixer getInstance() {
        if (KeyMixer.instance == null)
            synchronized (KeyMixer.class) {
                if (KeyMixer.instance == null)
                    KeyMixer.instance = new KeyMixer();
            }
        return KeyMixer.instance;
    }


    /**
     * 用 source 中选出的字符替换 targets[0] 中对应位置的字符
     *
     * @param source  字符参数1
     * @param targets 字符参数2
     */
    @Override
    public void plantChar(String source, String[] targets) {
        IKeyIndex keyIndex = KeyIndex.getInstance();
        int a = keyIndex.indexFor(source);
        int b = keyIndex.indexFor(targets[0]);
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
    public void spreadChars(String[] parts) {
        IKeyIndex keyIndex = KeyIndex.getInstance();
        String e = parts[2];
        char[] k = parts[1].toCharArray();
        char[] kk = e.toCharArray();
        int length = k.length;
        int a = keyIndex.indexFor(parts[0]);
        int b = keyIndex.indexFor(parts[1]);
        for (int i = 0; i < b; i++) {
            kk[a % kk.length] = k[a % length];
            a++;
        }
        parts[2] = String.valueOf(kk);
    }
}
