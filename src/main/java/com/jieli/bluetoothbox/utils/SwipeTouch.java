package com.jieli.bluetoothbox.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Swipe gestures over one view of an activity. The touches are read before the activity hands
 * them to its views, so the lists inside the view still get them. A horizontal swipe over at
 * least half the view's width is a full swipe, a shorter one over at least a sixth of it a half
 * swipe; vertical swipes over a sixth of the height are top/bottom swipes. The views get the end
 * of a horizontal swipe as a cancel, so that it does not also tap them.
 */
public class SwipeTouch {

    private final Activity mActivity;
    private final int mViewId;
    private OnScreenTouchListioner mListener;
    private boolean mEnable = true;
    private float mDownX, mDownY;
    private boolean mTracking;

    public SwipeTouch(Activity activity, int viewId) {
        mActivity = activity;
        mViewId = viewId;
        final Window.Callback callback = activity.getWindow().getCallback();
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("dispatchTouchEvent".equals(method.getName()) && onTouch((MotionEvent) args[0])) {
                            ((MotionEvent) args[0]).setAction(MotionEvent.ACTION_CANCEL);
                        }
                        try {
                            return method.invoke(callback, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    public void registerListioner(OnScreenTouchListioner listener) {
        mListener = listener;
    }

    public void setListenerEnable(boolean enable) {
        mEnable = enable;
    }

    /** Returns whether the touch ends a horizontal swipe, which the views then get as a cancel. */
    private boolean onTouch(MotionEvent e) {
        View view = mActivity.findViewById(mViewId);
        if (mListener == null || !mEnable || view == null) {
            mTracking = false;
            return false;
        }
        boolean swiped = false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Rect rect = new Rect();
                mTracking = view.getGlobalVisibleRect(rect)
                        && rect.contains((int) e.getRawX(), (int) e.getRawY());
                mDownX = e.getRawX();
                mDownY = e.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    swiped = swipe(e.getRawX() - mDownX, e.getRawY() - mDownY, view);
                }
                mTracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        if (mTracking || e.getActionMasked() == MotionEvent.ACTION_UP) {
            mListener.onScreenTouch(e);
        }
        return swiped;
    }

    private boolean swipe(float dx, float dy, View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) >= width / 2) {
                if (dx > 0) {
                    mListener.onSwipeRight();
                } else {
                    mListener.onSwipeLeft();
                }
            } else if (Math.abs(dx) >= width / 6) {
                if (dx > 0) {
                    mListener.onSwipHalfRight();
                } else {
                    mListener.onSwipHalfLeft();
                }
            }
            return Math.abs(dx) >= width / 6;
        } else if (Math.abs(dy) >= height / 6 && dy != 0) {
            if (dy > 0) {
                mListener.onSwipeBottom();
            } else {
                mListener.onSwipeTop();
            }
        }
        return false;
    }

    /**
     * Receives every touch over the view and the swipes made on it.
     */
    public interface OnScreenTouchListioner {
        void onScreenTouch(MotionEvent e);

        void onSwipeRight();

        void onSwipeLeft();

        void onSwipeTop();

        void onSwipeBottom();

        void onSwipHalfRight();

        void onSwipHalfLeft();
    }
}
