package com.welvirix.app;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A steering wheel: the finger's horizontal offset from the centre turns it, the left edge gives
 * -50 degrees and the right edge 50; releasing turns it back to 0.
 */
public class CustomImageView extends AppCompatImageView {

    private static final int MAX_DEGREE = 50;

    private CustomImageMoveLister mMoveLister;
    private float mCentreX;

    public CustomImageView(Context context) {
        this(context, null);
    }

    public CustomImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMoveLister(CustomImageMoveLister moveLister) {
        this.mMoveLister = moveLister;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taken while the wheel is straight: once turned, getX is in its turned frame.
                mCentreX = event.getRawX() - event.getX() + getWidth() / 2f;
                mMoveLister.down(this);
                break;
            case MotionEvent.ACTION_MOVE:
                float half = getWidth() / 2f;
                float degree = (event.getRawX() - mCentreX) / half * MAX_DEGREE;
                degree = Math.max(-MAX_DEGREE, Math.min(MAX_DEGREE, degree));
                setRotation(degree);
                mMoveLister.moveTo((byte) degree);
                mMoveLister.move(this, degree < 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setRotation(0);
                mMoveLister.release();
                mMoveLister.up(this);
                break;
        }
        return true;
    }
}
