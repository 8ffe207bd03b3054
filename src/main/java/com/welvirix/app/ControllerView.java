/*
 * Draws a controller image sized to its bitmap and lets the user drag a separate steer view inside
 * a circle within it. A touch-down measures both views to get the radius and the steer's centred
 * position. Each move places the steer under the finger, or on the circle's edge, and records it
 * as a number per axis. setSteer must run first, or touches do nothing.
 */
package com.welvirix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ControllerView extends AppCompatImageView {

    private static String TAG = "ControllerView";

    private ImageView steer;
    /**
     * When true, release recentres both axes; otherwise only X returns to centre.
     */
    private boolean recover = false;
    private boolean enableTouch=true;
    int steerWidth=0;
    int controllerWidth=0;
    float steerOriginX=0;
    float steerOriginY=0;
    float radiusSquare=0;
    float radius=0;
    int steerXPosition=128;
    int steerYPosition=128;

    private Bitmap mBitmap;

    public ControllerView(Context context) {
        this(context,null);
    }

    public ControllerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mBitmap= BitmapFactory.decodeResource(getResources(),R.mipmap.box);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes only from the bitmap; the measure specs are ignored.
        setMeasuredDimension(mBitmap.getWidth(),mBitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed while touch is disabled.
        if (!enableTouch)
            return true;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(steer!=null){
                    storageOriginPosition();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // moveTo takes the point in the parent's coordinates, as steerOriginX and Y are.
                if(steer!=null){
                    moveTo(getX()+event.getX(),getY()+event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(steer!=null){
                    restorePosition();
                }
                break;
        }

        return true;
    }

    // Measures the controller and steer once and derives the movement radius and the steer's centre position.
    private void storageOriginPosition(){
        // Runs only while both widths are unset, so the first real measurement is kept; before
        // layout the widths read 0 and the call repeats later. Example: controller 300 and steer
        // 100 give radius 100, and steerOrigin is the steer's top-left when centred.
        if(controllerWidth<1&&steerWidth<1) {
            controllerWidth = getWidth();
            steerWidth = steer.getWidth();
            radius =(controllerWidth-steerWidth)/2;
            radiusSquare=radius*radius;
            steerOriginX=getX()+radius;
            steerOriginY=getY()+radius;

        }
    }

    // Moves the steer towards the given point, clamped to the circle of the movement radius,
    // and converts its position to a 0..256 range per axis.
    private void moveTo(float x,float y){
        // Ignores moves until measured, or when the steer is as wide as the controller.
        if(radius<0.01||radiusSquare<0.01)
            return;
        // Offset of the touch from the controller's centre.
        double xAbs=x-steerOriginX-steerWidth/2;
        double yAbs=y-steerOriginY-steerWidth/2;
        if(xAbs*xAbs+yAbs*yAbs<=radiusSquare){
            steer.setX(x-steerWidth/2);
            steer.setY(y-steerWidth/2);

        }else{
            // Near-axis offsets snap to the axis, so the slope below never divides by a tiny xAbs.
            if(Math.abs(xAbs)<0.1){
                if(yAbs<0){
                    steer.setX(steerOriginX);
                    steer.setY(-radius+steerOriginY);
                }else{
                    steer.setX(steerOriginX);
                    steer.setY(radius+steerOriginY);

                }
            }else if(Math.abs(yAbs)<0.1){
                if(xAbs<0){
                    steer.setX(-radius+steerOriginX);
                    steer.setY(steerOriginY);
                }else{
                    steer.setX(radius+steerOriginX);
                    steer.setY(steerOriginY);
                }
            }else{
                // Scales the offset back onto the circle: radius 100 and offset (300, 400) give k
                // 4/3, newXAbs 60 and newYAbs 80, with signs restored below.
                double k=yAbs/xAbs;
                float newXAbs= (float) (radius/Math.sqrt(1+k*k));
                float newYAbs=(float)(newXAbs*Math.abs(k));
                if(xAbs<0){
                    steer.setX(-newXAbs+steerOriginX);
                }else{
                    steer.setX(newXAbs+steerOriginX);
                }
                if(yAbs<0){
                    steer.setY(-newYAbs+steerOriginY);
                }else{
                    steer.setY(newYAbs+steerOriginY);
                }
            }

        }
        // X maps the left limit to 0, centre to 128 and right to 256; Y subtracts from 257, giving
        // 257 at top, 129 at centre and 1 at bottom.
        steerXPosition=(int) (128*(steer.getX()-steerOriginX+radius)/radius);
        steerYPosition=(int) (257-128*(steer.getY()-steerOriginY+radius)/radius);
    }

	public void restorePosition(){
		// Measures again in case no earlier call found the widths.
		storageOriginPosition();
		if(recover){
			steer.setX(steerOriginX);
			steer.setY(steerOriginY);
		}else{
			steer.setX(steerOriginX);
		}
	}

    public void setSteer(ImageView steer) {
        this.steer = steer;
        storageOriginPosition();
    }

    public void setRecover(boolean recover) {
        storageOriginPosition();
        this.recover = recover;
    }

    public void setSteerXPosition(int steerXPosition) {
        // 0 puts the steer at its left limit, 128 centres it and 256 puts it at its right limit.
        float pos2Left=steerXPosition*radius/128;
        float x=pos2Left-radius+steerOriginX;
        steer.setX(x);
        this.steerXPosition=steerXPosition;
    }

    public void setSteerYPosition(int steerYPosition) {
        // 0 puts the steer at its top limit and 256 at its bottom.
        float pos2Top=steerYPosition*radius/128;
        float y=pos2Top-radius+steerOriginY;
        steer.setY(y);
        this.steerYPosition=steerYPosition;
    }
}
