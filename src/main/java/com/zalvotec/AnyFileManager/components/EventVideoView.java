/*
 * Extends VideoView to report start and pause calls to a PlayPauseListener and to replace the
 * platform's touch handling with its own click and long-click detection. A touch-down starts a
 * Timer; lifting within DELAY_TIME cancels it and fires the stored click listener, while letting
 * the timer run out posts a long click back to the UI thread. The longClickTimer field is the
 * shared state that decides which of the two fires.
 */
package com.zalvotec.AnyFileManager.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.zalvotec.debug.D;

import java.util.Timer;
import java.util.TimerTask;

public class EventVideoView extends VideoView {
    public interface PlayPauseListener {
        public void onPlay();

        public void onPause();
    }

    public EventVideoView(Context context) {
        super(context);
    }

    public EventVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private PlayPauseListener mListener;
    public void setPlayPauseListener(PlayPauseListener listener)
    {
        mListener = listener;
    }
    /**
     * The listener is told after the VideoView call returns, and only when one is set; start works
     * the same way.
     */
    @Override
    public void pause() {
        super.pause();
        if(null != mListener)
            mListener.onPause();
    }
    @Override
    public void start() {
        super.start();
        if(null != mListener)
            mListener.onPlay();
    }
    
    /**
     * Hold time in milliseconds before a press counts as long; at 500, releasing after 300 ms is a
     * click, after 600 ms a long click.
     */
    long DELAY_TIME = 500;
    Timer longClickTimer;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action 0 is ACTION_DOWN; a down while a timer is still pending starts nothing new.
        if (event.getAction() == 0 && longClickTimer == null) {
            D.d("ACTION_DOWN, longClickTimer=" + longClickTimer);
            // 만일 MotionEvent가 ACTION_DOWN 이면서  별도로 TouchTimer 를 갖지 않았다면 Timer 를 생성후 Task를 사용토록 합니다.
            longClickTimer = new Timer();
            longClickTimer.schedule(new longClickTask(), DELAY_TIME);
            D.d("# longClickTimer=" + longClickTimer);
        } else if (event.getAction() == 1) {
            // ACTION_UP 의 경우 해당 event를 획득후 해당 TouchTimer Task를 cancel/purge 합니다.
            D.d("ACTION_UP, longClickTimer=" + longClickTimer);
            // A null timer here means the long click already fired or no down was seen, so no
            // click is sent.
            if (longClickTimer != null) {
                longClickTimer.cancel();
                longClickTimer.purge();
                longClickTimer = null;
                if (onClickListener != null)
                    onClickListener.onClick(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture drops the pending press with neither click nor long click.
            if (longClickTimer != null) {
                longClickTimer.cancel();
                longClickTimer.purge();
                longClickTimer = null;
            }
        }
        // Every event is consumed, so the base VideoView touch handling never runs.
        return true;
    }
    
    /**
     * Kept separately because onTouchEvent calls the listeners directly instead of relying on the
     * base class.
     */
    private OnClickListener onClickListener;
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        onClickListener = listener;
    }
    private OnLongClickListener onLongClickListener;
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        onLongClickListener = listener;
    }
    
    class longClickTask extends TimerTask {
        /**
         * Captured at construction, which happens right after longClickTimer is assigned, so it
         * names the timer this task belongs to.
         */
        private final Timer timer = longClickTimer;
        @Override
        public void run() {
            // 만일 DELAY_TIME 동안 thread가 살아 있었다면 long touch로 간주합니다.
            D.d("Long Click");
            // Timer runs the task on its own thread; posting moves the listener call onto the
            // view's UI thread.
            EventVideoView.this.post(new Runnable() {
                public void run() {
                    // Fires only if that same press is still pending: an up or cancel nulls the
                    // field, and a later press would hold a different Timer.
                    if (longClickTimer != null && longClickTimer == timer) {
                        longClickTimer.cancel();
                        longClickTimer.purge();
                        longClickTimer = null;
                        if (onLongClickListener != null)
                            onLongClickListener.onLongClick(EventVideoView.this);
                    }
                }
            });
        }
    }
}
