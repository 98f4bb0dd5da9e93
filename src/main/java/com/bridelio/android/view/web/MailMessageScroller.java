/*
 * Extends Scroller so a fling drives itself: fling computes the motion and sends a message, and
 * each handled message advances the scroller, reports the position to the ScrollingListener and
 * resends until finished. The Handler sends with no delay, and abortAnimation ends the chain at
 * the next message.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Scroller;

public class MailMessageScroller extends Scroller {

    private static final int MSG_SCROLL = 0;
    public static final int MIN_DELTA_FOR_SCROLLING = 1;

    private final ScrollingListener listener;
    private final Handler mAnimationHandler = new AnimationHandler();

    public MailMessageScroller(Context context, ScrollingListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        setNextMessage(MSG_SCROLL);
    }

    private void setNextMessage(int message) {
        // Removing queued messages first keeps a single chain running when fling is called again.
        clearMessages();
        mAnimationHandler.sendEmptyMessage(message);
    }

    private void clearMessages() {
        mAnimationHandler.removeMessages(MSG_SCROLL);
    }

    public interface ScrollingListener {
        void onScrollTo(int x, int y);
    }

    private final class AnimationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinished()) {
                computeScrollOffset();
                listener.onScrollTo(getCurrX(), getCurrY());
                // Only Y is checked: the fling ends once the current Y reaches the final Y, even
                // if X is still moving.
                int delta = Math.abs(getCurrY() - getFinalY());
                if (delta < MIN_DELTA_FOR_SCROLLING) {
                    forceFinished(true);
                }
                if (!isFinished()) {
                    mAnimationHandler.sendEmptyMessage(msg.what);
                }
            }
        }
    }

}
