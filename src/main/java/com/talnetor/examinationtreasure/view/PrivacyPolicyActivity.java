/*
 * An activity that shows the same privacy layout as PrivacyFragment, with a back button that
 * finishes it and no toolbar adjustment for the status bar.
 */
package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;

public class PrivacyPolicyActivity extends Activity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void initWidget() {
        findViewById(R.id._back).setOnClickListener(v -> finish());
    }
}
