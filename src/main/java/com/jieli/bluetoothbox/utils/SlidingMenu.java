package com.jieli.bluetoothbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the left menu (first child) under the content (second child). Showing the menu slides
 * the content right by the menu's width; a tap on the slid content shows it again. While sliding
 * is enabled, a drag to the right opens the menu and a drag to the left closes it.
 */
public class SlidingMenu extends FrameLayout {

    private boolean mSlidingEnabled = true;
    private boolean mMenuShowing;
    private float mDownX;
    private final int mTouchSlop;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public View getMenu() {
        return getChildAt(0);
    }

    private View getContent() {
        return getChildAt(1);
    }

    public void showMenu() {
        mMenuShowing = true;
        getMenu().setVisibility(View.VISIBLE);
        getContent().setTranslationX(getMenu().getWidth());
    }

    public void showContent() {
        mMenuShowing = false;
        getContent().setTranslationX(0);
        getMenu().setVisibility(View.INVISIBLE);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // A touch on the slid content closes the menu instead of reaching the content.
            return mMenuShowing && ev.getX() >= getContent().getTranslationX();
        }
        return mSlidingEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            if (mSlidingEnabled && dx > mTouchSlop) {
                showMenu();
            } else if (mMenuShowing) {
                showContent();
            }
        }
        return true;
    }
}
