package com.talnetor.examinationtreasure.view;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class VideoFragmentClosure4 extends TypeToken<Map<String, String>> {

    final VideoFragment fragment;


    VideoFragmentClosure4(VideoFragment fragment) {
        this.fragment = fragment;
    }
}
