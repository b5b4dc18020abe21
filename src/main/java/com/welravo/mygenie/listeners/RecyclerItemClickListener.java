/*
 * Turns single taps on RecyclerView children into OnItemClickListener.onItemClick calls. Each
 * event passed to onInterceptTouchEvent(RecyclerView, MotionEvent) is fed to a GestureDetector.
 * A click fires only when a child lies under the touch, a listener is set and the detector reports
 * a completed tap; the position passed on is the value getChildAdapterPosition gives for that
 * child.
 */
package com.welravo.mygenie.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener clickListener;
    private GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.clickListener = listener;
        this.gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(),e.getY());
        if (childView != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }
        // Returns false whether or not a click fired.
        return false;
    }


    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
