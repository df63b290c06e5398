package com.talnetor.examinationtreasure.view.user;

public interface IKeyMixer {
    void plantChar(String source,String[] targets);
    void spreadChars(String[] parts);
}
