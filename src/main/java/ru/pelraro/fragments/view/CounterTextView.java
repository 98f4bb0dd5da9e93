/*
 * Text view that counts down seconds and shows them as mm:ss, optionally inside a format string. A
 * runnable posted once a second on the view's own message queue decrements the count until it
 * reaches zero, then marks the status FINISHED and calls the listener. The count, format and
 * status are saved with a wall-clock time, so a restored RUNNING countdown carries on with the
 * elapsed seconds removed. Detaching stops the ticks without changing the status.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import java.util.Date;

import ru.pelraro.mailapp.StyleableIds;
import ru.pelraro.uikit.view.FontTextView;

public class CounterTextView extends FontTextView {

    public static enum Status {PENDING, RUNNING, FINISHED}

    private Status status;
    private int remainingSeconds;
    private String counterFormat;
    private OnCountdownListener finishListener;

    public interface OnCountdownListener {
        void onFinish();
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Finishing takes one tick after zero is shown: started at 2, the first two ticks show
            // 01 and 00, and the third, about 3 s in, fires onFinish.
            if (remainingSeconds > 0) {
                remainingSeconds--;
                updateText();
                scheduleTick();
            } else {
                status = Status.FINISHED;
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        }
    };


    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("state_bundle_parent", parcelable);
        bundle.putInt("state_count", remainingSeconds);
        bundle.putString("state_counter_text", counterFormat);
        bundle.putSerializable("state_status", status);
        // Wall-clock save time, used on restore to work out how long the view was gone.
        bundle.putLong("state_time", new Date().getTime());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            remainingSeconds = bundle.getInt("state_count");
            counterFormat = bundle.getString("state_counter_text");
            status = (Status) bundle.getSerializable("state_status");
            // Example: 90 seconds saved and restored 2.4 s later subtracts round(2.4) = 2, leaving
            // 88; when RUNNING, a result of zero or less finishes at once in resumeTimer.
            long previousState = bundle.getLong("state_time");
            long currentTime = new Date().getTime();
            // Subtract the seconds that passed since the state was saved
            remainingSeconds = remainingSeconds - Math.round((float) (currentTime - previousState) / 1000);

            // Only a RUNNING status restarts ticking; PENDING and FINISHED are kept as plain
            // values.
            resumeTimer();

            Parcelable parcelable = bundle.getParcelable("state_bundle_parent");
            super.onRestoreInstanceState(parcelable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The status stays RUNNING, which lets a saved and restored view resume its countdown.
        stop();
    }

    public CounterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
        status = Status.PENDING;
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CounterTextView(Context context) {
        this(context, null);
    }

    public void loadAttributes(AttributeSet attr) {
        if (attr != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attr, StyleableIds.Styleable.counterTextView);
            if (typedArray != null) {
                // -1 marks a missing format resource and leaves the format null.
                int stringId = typedArray.getResourceId(0, -1);
                if (stringId != -1) {
                    this.counterFormat = getContext().getString(stringId);
                }
            }
        }
    }

    private void resumeTimer() {
        if (status == Status.RUNNING) {
            if (remainingSeconds <= 0) {
                remainingSeconds = 0;
                status = Status.FINISHED;
                updateText();
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            } else {
                startCountdown(remainingSeconds);
            }
        }
    }

    public void startCountdown(int remainingSeconds) {
        // Removes any queued tick first so repeated calls never run two tick chains at once.
        stop();
        status = Status.RUNNING;
        this.remainingSeconds = remainingSeconds;
        updateText();
        scheduleTick();
    }

    public void stop() {
        removeCallbacks(tickRunnable);
    }

    private void scheduleTick() {
        postDelayed(tickRunnable, 1000);
    }

    public void setFinishListener(OnCountdownListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setCounterFormat(String counterFormat) {
        this.counterFormat = counterFormat;
    }

    public Status getStatus() {
        return status;
    }

    private void updateText() {
        // Hours are dropped: 3725 seconds gives 62 minutes, shown as "02:05".
        final int sec = remainingSeconds % 60;
        final int min = (remainingSeconds / 60) % 60;
        String strTime = String.format("%02d:%02d", min, sec);
        if (counterFormat != null) {
            // The format gets the time as its only argument, so for example "Resend in %s" becomes
            // "Resend in 02:05".
            setText(String.format(counterFormat, strTime));
        } else {
            setText(String.valueOf(strTime));
        }
    }
}
