package com.talnetor.examinationtreasure.view;

import android.view.View;

import java.util.TimerTask;

class VideoFragmentClosure5 extends TimerTask {

    final VideoFragment fragment;
    final int dayTime;

    VideoFragmentClosure5(VideoFragment fragment, int dayTime) {
        this.fragment = fragment;
        this.dayTime = dayTime;
    }

    @Override
    public void run() {
        final String text;
        int c = fragment.model.remainingSeconds;

        int rest;
        int day;
        if (c > dayTime) {
            rest = c % dayTime;
            day = c / dayTime;
        } else {
            rest = c;
            day = 0;
        }

        int hour = rest / 60 / 60;
        int min = (rest - hour * 60 * 60) / 60;
        int sec = rest % 60;

        String hourText;
        if ((hour + "").length() > 1) {
            hourText = "" + hour;
        } else {
            hourText = "0" + hour;
        }

        String minText;
        if ((min + "").length() > 1) {
            minText = "" + min;
        } else {
            minText = "0" + min;
        }
        String secText;
        if ((sec + "").length() > 1) {
            secText = "" + sec;
        } else {
            secText = "0" + sec;
        }

        if (day > 0) {
            text = String.format("优惠时间%s天，%s:%s:%s", day, hourText, minText, secText);
        } else {
            text = String.format("优惠时间 %s:%s:%s", hourText, minText, secText);
        }

        //更新UI
        fragment.countdownView.post(() -> {
            fragment.countdownView.setText(text);
        });

        if (c < 1) {
            fragment.tt.cancel();
            fragment.tt = null;

            fragment.timer.cancel();
            fragment.timer.purge();
            fragment.timer = null;

            fragment.countdownView.post(() -> {
                fragment.countdownView.setVisibility(View.GONE);
                fragment.setPriceView(0);
            });
        }
        --c;
        fragment.model.remainingSeconds = c;
    }
}
