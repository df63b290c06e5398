package com.talnetor.examinationtreasure.view.invitation;

import com.talnetor.examinationtreasure.view.user.ISimple;

import kotlin.text.Charsets;

/**
 * 简单的逻辑函数
 */
public class Simple implements ISimple {
    private static Simple instance;

    private Simple() {
    }

    public static Simple getInstance() {
        if (Simple.instance == null)
            synchronized (Simple.class) {
                if (Simple.instance == null)
                    Simple.instance = new Simple();
            }
        return Simple.instance;
    }

    /**
     * 根据字符串内容计算出一个 [0, str.length()) 范围内的下标
     *
     * @param str 参数
     */
    @Override
    public int lookupCode(String str) {
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        for (int i = 2; i < bytes.length; i++) {
            byte em = bytes[i];
            int mixed = (em / (i + 1) ^ em << 1) * em;
            String digits = String.valueOf(mixed);
            builder.append(String.valueOf(digits.toCharArray()[(em ^ mixed) % digits.length()]));
        }
        String replace = builder.toString().replace("-", "");
        return Integer.parseInt(replace.length() > 9 ? replace.substring(replace.length() - 9) : replace) % str.length();
    }
}
