/*
 * Writes the remaining whole seconds into the given TextView on each tick and a final text when
 * time runs out; the caller starts it with start().
 */
package com.norvino.ewitkey.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/** Counts the splash screen's skip text down: "跳过 N" each second, "跳过" at the end. */
public class MyCountDownTimer extends CountDownTimer {

    private final TextView textView;

    public MyCountDownTimer(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division rounds down, e.g. 2999 ms left shows 2.
        textView.setText("跳过 " + (millisUntilFinished / 1000));
    }

    @Override
    public void onFinish() {
        textView.setText("跳过");
    }
}
