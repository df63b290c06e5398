package com.talnetor.examinationtreasure.view;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class HomeFragmentClosure4 extends TypeToken<Map<String, String>> {
    final HomeFragment homeFragment;

    HomeFragmentClosure4(HomeFragment homeFragment) {
        super();
        this.homeFragment = homeFragment;
    }
}
