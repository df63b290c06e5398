package com.talnetor.examinationtreasure.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.libbielibrary.BaseFragment;

/**
 * 关于: the app's name and version
 */
public class AboutView extends BaseFragment {
    private Model.AppInfo appInfo;

    @Override
    protected void initArgs(@NonNull final Bundle bundle) {
        this.appInfo = bundle.getParcelable("key_app_info");
    }

    @Override
    public void initWidget(@NonNull final View root) {
        root.findViewById(R.id._back).setOnClickListener(v -> this.finishSelf());
        ((TextView) root.findViewById(R.id.version_name)).setText(String.format("版本 %s", Constants.APP_VERSION));
        if (appInfo.aboveVersion23) {
            final View toolbar = root.findViewById(R.id._toolbar);
            final ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            layoutParams.height = layoutParams.height + this.appInfo.statusBarHeight;
            toolbar.setLayoutParams(layoutParams);
            toolbar.setPadding(0, this.appInfo.statusBarHeight, 0, 0);
        }
    }

    @Override
    public int layoutId() {
        return R.layout.fragment_about;
    }
}
