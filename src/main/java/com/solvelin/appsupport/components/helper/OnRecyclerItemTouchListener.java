/*
 * Turns touches on a RecyclerView's rows into AdapterView-style click and long-click callbacks,
 * with pressed feedback on the row. onInterceptTouchEvent stores the RecyclerView in recView and
 * feeds each event it gets to a GestureDetector, whose callbacks look up the row under the touch
 * through recView. On down, a CheckedLinearLayoutCompat row is checked and kept in pressedView; a
 * scroll, tap-up, long press or cancel unchecks it again. The callbacks pass null as the
 * AdapterView and 0 as the id.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelin.appsupport.components.CheckedLinearLayoutCompat;

public class OnRecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private RecyclerView recView;
    protected CheckedLinearLayoutCompat pressedView;
    /**
     * Fed only from onInterceptTouchEvent, which is why recView is already set when its callbacks
     * run.
     */
    GestureDetector mGestureDetector;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    public OnRecyclerItemTouchListener(Context context, AdapterView.OnItemClickListener mOnItemClickListener) {
        this(context, mOnItemClickListener, null);
    }

    public OnRecyclerItemTouchListener(Context context, AdapterView.OnItemClickListener mOnItemClickListener, AdapterView.OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
        this.mOnItemLongClickListener = mOnItemLongClickListener;

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                View childView = recView.findChildViewUnder(e.getX(), e.getY());
                if(childView != null) {
                    // Add some feedback display when pressing a row
                    pressView(childView);
                }
                // SimpleOnGestureListener returns false here, so the down event is not intercepted
                // and the row still receives it.
                return super.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Remove the feedback display when unpressing it
                unpressView();
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(OnRecyclerItemTouchListener.this.mOnItemClickListener != null) {
                    View childView = recView.findChildViewUnder(e.getX(), e.getY());
                    if(childView != null) {
                        // The position comes from getChildAdapterPosition and can be
                        // RecyclerView.NO_POSITION for a row that has no adapter position.
                        OnRecyclerItemTouchListener.this.mOnItemClickListener.onItemClick(null, childView, recView.getChildAdapterPosition(childView), 0);
                    }
                }
                // Remove the feedback display when unpressing it
                unpressView();
                // True makes onInterceptTouchEvent return true for the up event, so RecyclerView
                // takes that event from the row.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if(OnRecyclerItemTouchListener.this.mOnItemLongClickListener != null) {
                    View childView = recView.findChildViewUnder(e.getX(), e.getY());
                    if(childView != null) {
                        OnRecyclerItemTouchListener.this.mOnItemLongClickListener.onItemLongClick(null, childView, recView.getChildAdapterPosition(childView), 0);
                    }
                }
                // Remove the feedback display when unpressing it
                unpressView();
            }
        });
    }

    /**
     * Only CheckedLinearLayoutCompat rows show feedback; for any other row pressedView keeps its
     * previous value.
     */
    protected void pressView(View view) {
        if(view instanceof CheckedLinearLayoutCompat) {
            pressedView = (CheckedLinearLayoutCompat)view;
            pressedView.setChecked(true);
        }
    }

    /**
     * Does nothing when no row is pressed, so it can be called from several callbacks during one
     * gesture.
     */
    protected void unpressView() {
        if(pressedView != null) {
            pressedView.setChecked(false);
            pressedView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        recView = rv;
        if(e.getAction() == MotionEvent.ACTION_CANCEL) {
            // Remove the feedback display when the gesture is cancelled
            unpressView();
        }
        return mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
