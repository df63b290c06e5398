/*
 * Shows the splash layout for three seconds, then opens HomeFragment with the arguments this
 * fragment received.
 */
package com.talnetor.examinationtreasure.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;

import com.talnetor.examinationtreasure.R;
import com.talnetor.libbielibrary.BaseFragment;

public class SplashFragment extends BaseFragment {

    private Group defGroup;


    @Override
    public void initData() {
        // The delay is posted to the root view, so the page switch runs on the main thread once
        // 3000 ms have passed.
        mRoot.postDelayed(() -> {
            Bundle bundle = getArguments();
            HomeFragment homeFragment = new HomeFragment();
            homeFragment.setArguments(bundle);
            openNewPage(homeFragment, 16777216);
        }, 3000);
    }

    @Override
    protected int layoutId() {
        return R.layout.splash;
    }

    @Override
    protected void initWidget(@NonNull View root) {
        defGroup = root.findViewById(R.id.def_group);
    }
}
