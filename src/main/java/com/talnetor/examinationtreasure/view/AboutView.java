package com.talnetor.examinationtreasure.view;

import android.view.View;
import android.widget.TextView;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.tools.Constants;

/**
 * 关于: the app's name and version, on a page with the back bar of PrivacyFragment
 */
public class AboutView extends PrivacyFragment {

    @Override
    public void initWidget(final View root) {
        super.initWidget(root);
        ((TextView) root.findViewById(R.id.version_name)).setText(String.format("版本 %s", Constants.APP_VERSION));
    }

    @Override
    public int layoutId() {
        return R.layout.fragment_about;
    }
}
