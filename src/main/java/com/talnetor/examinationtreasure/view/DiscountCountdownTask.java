/*
 * Timer task that on each tick reads the fragment model's remaining discount seconds, formats them
 * as an optional day count plus zero-padded hours, minutes and seconds, and posts that text to the
 * countdown view on the UI thread. At zero it cancels itself and the fragment's timer, hides the
 * view and calls setPriceView(0); each tick then decrements the shared counter.
 */
package com.talnetor.examinationtreasure.view;

import android.view.View;

import java.util.TimerTask;

class DiscountCountdownTask extends TimerTask {

    final VideoFragment fragment;
    final int secondsPerDay;

    DiscountCountdownTask(VideoFragment fragment, int secondsPerDay) {
        this.fragment = fragment;
        this.secondsPerDay = secondsPerDay;
    }

    @Override
    public void run() {
        final String text;
        int remaining = fragment.model.remainingSeconds;

        int rest;
        int day;
        // The test is strict, so a value equal to secondsPerDay shows as hours with no day count;
        // with secondsPerDay 86400, 90061 gives day 1 and rest 3661.
        if (remaining > secondsPerDay) {
            rest = remaining % secondsPerDay;
            day = remaining / secondsPerDay;
        } else {
            rest = remaining;
            day = 0;
        }

        int hour = rest / 60 / 60;
        int min = (rest - hour * 60 * 60) / 60;
        int sec = rest % 60;

        String hourText;
        // Pads single digits to two, so rest 3661 renders as 01:01:01.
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

        if (remaining < 1) {
            fragment.countdownTask.cancel();
            fragment.countdownTask = null;

            fragment.timer.cancel();
            fragment.timer.purge();
            fragment.timer = null;

            fragment.countdownView.post(() -> {
                fragment.countdownView.setVisibility(View.GONE);
                fragment.setPriceView(0);
            });
        }
        // Written back to the model so the next tick reads the decremented value.
        --remaining;
        fragment.model.remainingSeconds = remaining;
    }
}
