package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.R;

/**
 * 网盘资料: a page with the back bar of PrivacyFragment
 */
public class CloudFragment extends PrivacyFragment {

    @Override
    public int layoutId() {
        return R.layout.fragment_cloud;
    }
}
