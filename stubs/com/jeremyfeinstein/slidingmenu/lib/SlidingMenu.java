package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves; only the members the app calls. The
 * window's content and a left menu in one view: the menu, as wide as the screen less the behind offset
 * and with its shadow at its right edge, shows over the content when open, without animation. A swipe to
 * the right that starts at the left margin opens it.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mContent;
    private final LinearLayout mBehind;
    private final FrameLayout mMenu;
    private final View mShadow;
    private final int mMarginWidth;
    private boolean mFadeEnabled;
    private float mFadeDegree;
    private boolean mMenuShowing;
    private float mDownX = -1;
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehind = new LinearLayout(context);
        mMenu = new FrameLayout(context);
        mShadow = new View(context);
        mBehind.addView(mMenu, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        mBehind.addView(mShadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(GONE);
        addView(mBehind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mMarginWidth = (int) (48 * getResources().getDisplayMetrics().density);
    }

    /** Only the left menu is kept. */
    public void setMode(int mode) {
    }

    /** Only the margin touch mode is kept. */
    public void setTouchModeAbove(int mode) {
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
    }

    /** The menu does not scroll in this stand-in: there is nothing to scale. */
    public void setBehindScrollScale(float scale) {
    }

    public void setBehindOffsetRes(int resId) {
        mMenu.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(resId);
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    /** Moves the window's content into this view, and this view into the window. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup window = (ViewGroup) activity.findViewById(android.R.id.content);
        while (window.getChildCount() > 0) {
            View child = window.getChildAt(0);
            window.removeViewAt(0);
            mContent.addView(child);
        }
        window.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, mMenu, true);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        if (mMenuShowing) {
            return;
        }
        mMenuShowing = true;
        mBehind.setVisibility(VISIBLE);
        mContent.setAlpha(mFadeEnabled ? 1 - mFadeDegree : 1);
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    public void showContent() {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        mBehind.setVisibility(GONE);
        mContent.setAlpha(1);
        if (mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipe(event) || mDownX >= 0 || super.onTouchEvent(event);
    }

    /** Opens the menu on a swipe to the right that started at the left margin; true when it did. */
    private boolean swipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = !mMenuShowing && event.getX() <= mMarginWidth ? event.getX() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownX >= 0 && event.getX() - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDownX = -1;
                    showMenu();
                    return true;
                }
                return false;
            default:
                mDownX = -1;
                return false;
        }
    }
}
