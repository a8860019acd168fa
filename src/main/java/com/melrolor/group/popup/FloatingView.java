/*
 * Shows a small floating label in its own window over the host activity, moves it when dragged and
 * treats a touch without a drag as a click. The constructor builds the label and adds the view to
 * the WindowManager, one quarter down the screen at the left edge. onTouch then uses the fields
 * lastRawX, lastRawY and tapPending to tell a drag from a tap. removeFromWindow takes the view out
 * and clears windowManager, after which a drag would have no window manager to update.
 */
package com.melrolor.group.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatingView extends FrameLayout implements View.OnTouchListener {

    /**
     * Screen coordinates of the last down or up event; moves compare against these but do not
     * update them.
     */
    private int lastRawX;
    private int lastRawY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set on down and cleared once a move passes the drag threshold; an up event fires
     * clickListener only while it is still set.
     */
    private boolean tapPending;
    private View.OnClickListener clickListener;

    public FloatingView(Activity context, View.OnClickListener listener) {
        super(context);
        clickListener = listener;
        TextView view = new TextView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        view.setText("");
        view.setAlpha(0.8f);
        view.setTextSize(18);
        view.setTextColor(getResources().getColor(android.R.color.white));
        view.setPadding(6, 20, 6, 20);
        view.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
        addView(view);

        setOnTouchListener(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 0;
        layoutParams.y = dm.heightPixels / 4;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // The token comes from the activity's decor view, so the activity window must already be
        // attached when this is constructed, or the attached-dialog window has no parent.
        layoutParams.token = context.getWindow().getDecorView().getWindowToken();
        windowManager.addView(this, layoutParams);
    }

    public void removeFromWindow() {
        try {
            windowManager.removeViewImmediate(this);
            windowManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                tapPending = true;
                break;
            case MotionEvent.ACTION_MOVE:
                final int curRawX = (int) event.getRawX();
                final int curRawY = (int) event.getRawY();
                // The threshold is measured from the down point. For example, down at (100,200)
                // then a move to (105,208) stays a tap, while a move to (115,200) starts a drag.
                if (Math.abs(lastRawX - curRawX) > 10 || Math.abs(lastRawY - curRawY) > 10) {
                    // With TOP|LEFT gravity, subtracting the view's size puts its bottom-right
                    // corner under the finger.
                    layoutParams.x = ((int) event.getRawX() - getWidth());
                    layoutParams.y = ((int) event.getRawY() - getHeight());
                    windowManager.updateViewLayout(this, layoutParams);
                    tapPending = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                // A cancel only records the position; only an up without an earlier drag counts as
                // a click.
                if (tapPending && event.getAction() == MotionEvent.ACTION_UP) {
                    clickListener.onClick(this);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
