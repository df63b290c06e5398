/*
 * Gson type token for a String-to-String map; it also holds a fragment reference.
 */
package com.talnetor.examinationtreasure.view;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class VideoFragmentMapType extends TypeToken<Map<String, String>> {

    final VideoFragment fragment;


    VideoFragmentMapType(VideoFragment fragment) {
        this.fragment = fragment;
    }
}
