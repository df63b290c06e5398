/*
 * Maps a string to a position inside it by mixing its UTF-8 bytes into a digit string, reached
 * through one lazily created shared instance.
 */
package com.talnetor.examinationtreasure.view.invitation;

import com.talnetor.examinationtreasure.view.user.IKeyIndex;

import kotlin.text.Charsets;

/**
 * 简单的逻辑函数
 */
public class KeyIndex implements IKeyIndex {
    private static KeyIndex instance;

    private KeyIndex() {
    }

    public static KeyIndex getInstance() {
        if (KeyIndex.instance == null)
            synchronized (KeyIndex.class) {
                // Checking again under the class lock lets concurrent first calls create only one
                // instance.
                if (KeyIndex.instance == null)
                    KeyIndex.instance = new KeyIndex();
            }
        return KeyIndex.instance;
    }

    /**
     * 根据字符串内容计算出一个 [0, str.length()) 范围内的下标
     *
     * @param str 参数
     */
    @Override
    public int indexFor(String str) {
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        for (int i = 2; i < bytes.length; i++) {
            byte em = bytes[i];
            // Java groups this as ((em / (i + 1)) ^ (em << 1)) * em.
            int mixed = (em / (i + 1) ^ em << 1) * em;
            String digits = String.valueOf(mixed);
            builder.append(String.valueOf(digits.toCharArray()[(em ^ mixed) % digits.length()]));
        }
        String replace = builder.toString().replace("-", "");
        // Keeping at most nine digits stays below the int limit, and the modulo keeps the index
        // under the character count.
        return Integer.parseInt(replace.length() > 9 ? replace.substring(replace.length() - 9) : replace) % str.length();
    }
}
