/*
 * A button that records its on-screen bounds on each draw and reports press, release and move to a
 * MyButtonLinster. When a move lands on or past the edge of those bounds, it raises mInterceptTag.
 * From then on dispatchTouchEvent swallows every event until the next ACTION_DOWN, so the release
 * is never seen. The listener learns that the finger left through the move call that carries the
 * flag. A listener must be set before the first touch, because onTouchEvent calls it without a
 * null check.
 */
package com.welvirix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class MyButton extends AppCompatButton {
    private static final String TAG = "MyButton";
    /**
     * Screen-pixel bounds are refreshed in onDraw; they stay 0 until the first draw.
     */
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private MyButtonLinster mMyButtonLinster;
    /**
     * Set by a move that leaves the bounds, and cleared only when the next ACTION_DOWN is
     * dispatched.
     */
    private boolean mInterceptTag = false;


    public MyButton(Context context) {
        this(context, null);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setMoveLister(MyButtonLinster myButtonLinster) {
        this.mMyButtonLinster = myButtonLinster;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[]mLocation=new int[2];
        getLocationOnScreen(mLocation);
        mLeft = mLocation[0];
        mTop = mLocation[1];
        // Example: left 100 and measured width 80 give right 180.
        mRight=mLeft+getMeasuredWidth();
        mBottom=mTop+getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onTouchEvent: ----------down");
                mMyButtonLinster.down(this);
                break;
            case MotionEvent.ACTION_UP:
                mMyButtonLinster.up(this);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "onTouchEvent: ----------move");
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // Edges count as outside: with right 180, rawX 180 already sets the flag.
                if (rawY <= mTop||rawY >= mBottom||rawX<=mLeft||rawX>=mRight) {
                    Log.d(TAG, "onTouchEvent: -----------out");
                    //手指移动的时候判断是否离开了控件区域
                    mInterceptTag = true;
                }
                // Every move is reported; once the flag is set, this is the last event delivered,
                // because dispatchTouchEvent stops later ones.
                mMyButtonLinster.move(this, mInterceptTag);
                break;
        }
        // The base class still handles each event, so pressed state and clicks keep working.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 当触碰到的点不在当前控件内(包含控件边框)
        //如果不在则不分发事件
        if (event.getAction() == MotionEvent.ACTION_DOWN&&!mInterceptTag) {
            return super.dispatchTouchEvent(event);
        }else if (event.getAction() == MotionEvent.ACTION_DOWN&&mInterceptTag) {
        //如果是重新触碰屏幕或者第一次触碰屏幕的时候:ACTION_DOWN   则拦截状态还原
            Log.d(TAG, "dispatchTouchEvent: -----------重新开启");
            mInterceptTag = false;
            return super.dispatchTouchEvent(event);
        }
        // After leaving the bounds, later moves and the ACTION_UP are consumed here and never
        // reach onTouchEvent or the listener.
        if (mInterceptTag) {
            //中断分发事件
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

}
