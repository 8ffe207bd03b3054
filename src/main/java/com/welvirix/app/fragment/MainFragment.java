/*
 * The main control page turns touches on its buttons and on the direction control into
 * BluetoothData commands and sound effects. The gear buttons set currentSpeed and currentSwing to
 * 1 to 3. Holding forward or back sends that level, and the swing toggle sends currentSwing. The
 * brake flag blocks gears, swing, driving and turning. The swing and driving modes block each
 * other. Forward, back, horn and next-track arrive as MyButton callbacks (down, up, move); the
 * other buttons arrive through onClick, and the direction control arrives through moveTo and
 * release.
 */
package com.welvirix.app.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welvirix.app.CustomImageMoveLister;
import com.welvirix.app.CustomImageView;
import com.welvirix.app.MyButton;
import com.welvirix.app.MyButtonLinster;
import com.welvirix.app.R;
import com.welvirix.app.utils.BluetoothData;
import com.welvirix.app.utils.SoundPoolUtil;

/**
 * 主页面 Fragment
 */
public class MainFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, CustomImageMoveLister, MyButtonLinster {

    private static final String TAG = "MainFragment";
    /**
     * Gear level 1 to 3, starting at 2; sent as the drive level while forward or back is held.
     */
    private int currentSpeed = 2;
    /**
     * setSpeed always sets this to the same value as currentSpeed; it is the level sent while
     * swing is on.
     */
    private int currentSwing = 2;
    /**
     * True while back is held; while either drive flag is true, the swing toggle does nothing.
     */
    private boolean downSpeedStatus;
    private boolean upSpeedStatus;
    /**
     * Toggled by ib_go_long; while true, forward and back presses are ignored.
     */
    private boolean swingStatus;
    /**
     * Starts true, matching the lamp-on icon that setDefaultStatus restores.
     */
    private boolean lamp_type = true;
    /**
     * Brake flag toggled by ib_stop; while true, gears, swing, driving and turning are ignored.
     */
    private boolean isStop = false;
    /**
     * When it equals "0", initView hides the horn, lamp and next-track buttons; null leaves them
     * visible.
     */
    private String type;
    private ImageButton mIbGearOne;
    private ImageButton mIbGearTwo;
    private ImageButton mIbGearThree;
    private ImageButton mIbReturn;//返回
    private ImageButton mIbStop;//急刹车
    private ImageButton mIbLamp;//灯
    private ImageButton mIbBlu;//发送序列码
    private ImageButton mIbRock;//长摇
    private ImageButton mIbToVoice;//切换到语音页面
    private ImageButton mIbToSensor;//切换到传感器页面
    private CustomImageView mIbDirection;//方向键
    private MyButton mIbBack;
    private MyButton mIbGo;
    private MyButton mIbVoice;//喇叭
    private MyButton mIbMusic;//下一个
    private Bundle mBundle;
    private OnSelectFragmentListener mSelectFragmentListener;
    private SoundPoolUtil soundPoolUtil;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sound helper is fetched before initView and setListener, so every handler can use
        // it.
        soundPoolUtil = SoundPoolUtil.getInstance(getActivity());
        initView(view);
        setListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so type is set by the time initView checks it.
        mBundle = getArguments();
        if (mBundle != null) {
            type = mBundle.getString("type");
        }
    }

    private void initView(View view) {
        mIbGearOne = (ImageButton) view.findViewById(R.id.ib_gear_one);
        mIbGearTwo = (ImageButton) view.findViewById(R.id.ib_gear_two);
        mIbGearThree = (ImageButton) view.findViewById(R.id.ib_gear_three);
        mIbGo = (MyButton) view.findViewById(R.id.ib_go);
        mIbBack = (MyButton) view.findViewById(R.id.ib_back);
        mIbStop = (ImageButton) view.findViewById(R.id.ib_stop);
        mIbReturn = (ImageButton) view.findViewById(R.id.ib_return);
        mIbVoice = (MyButton) view.findViewById(R.id.ib_voice);
        mIbLamp = (ImageButton) view.findViewById(R.id.ib_lamp);
        mIbMusic = (MyButton) view.findViewById(R.id.ib_music);
        mIbDirection = (CustomImageView) view.findViewById(R.id.iv_direction);
        mIbRock = (ImageButton) view.findViewById(R.id.ib_go_long);
        mIbToVoice = (ImageButton) view.findViewById(R.id.ib_to_voice);
        mIbToSensor = (ImageButton) view.findViewById(R.id.ib_to_sensor);
        mIbBlu = (ImageButton) view.findViewById(R.id.ib_blu);

        if ("0".equals(type)) {
            mIbVoice.setVisibility(View.GONE);
            mIbLamp.setVisibility(View.GONE);
            mIbMusic.setVisibility(View.GONE);
        }
        SharedPreferences perferences = getActivity().getSharedPreferences("data_language", Context.MODE_PRIVATE);

        // The stored value defaults to 3 when missing; only 0 selects icon_return, and any other
        // value, including the default, selects icon_return_en.
        int language = perferences.getInt("language", 3);
        if (language == 0) {
            mIbReturn.setBackgroundResource(R.mipmap.icon_return);
        } else {
            mIbReturn.setBackgroundResource(R.mipmap.icon_return_en);
        }
    }

    private void setListener() {
        mIbGearOne.setOnClickListener(this);
        mIbGearTwo.setOnClickListener(this);
        mIbGearThree.setOnClickListener(this);
        mIbReturn.setOnClickListener(this);
        mIbLamp.setOnClickListener(this);
        // The direction control reports drag values to moveTo and the end of a drag to release.
        mIbDirection.setMoveLister(this);
        mIbStop.setOnClickListener(this);
        mIbRock.setOnClickListener(this);
        mIbToVoice.setOnClickListener(this);
        mIbToSensor.setOnClickListener(this);
        mIbBlu.setOnClickListener(this);
        // These four are MyButtons, so their press and release come through down, up and move, not
        // onClick.
        mIbGo.setMoveLister(this);
        mIbBack.setMoveLister(this);
        mIbVoice.setMoveLister(this);
        mIbMusic.setMoveLister(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_blu:
                // The pressed icon stays for 2000 ms after the serial code is sent, then the
                // posted task restores the normal icon.
                mIbBlu.setBackgroundResource(R.mipmap.bt_icon_blu_p);
                BluetoothData.sendSerialCode();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIbBlu.setBackgroundResource(R.mipmap.bt_icon_blu);
                    }
                }, 2000);
                break;
            case R.id.ib_gear_one:
            case R.id.ib_gear_two:
            case R.id.ib_gear_three:
                // Gear taps are ignored while the brake is on, and the beep plays only when the
                // gear changes.
                if (!isStop) {
                    soundPoolUtil.playSound(R.raw.bee);
                    setSpeed(v.getId());
                }
                break;
            case R.id.ib_to_voice:
                // 1 and 2 are indexes into the host's fragment list: voice and sensor.
                mSelectFragmentListener.select(1);
                break;
            case R.id.ib_to_sensor:
                mSelectFragmentListener.select(2);
                break;
            case R.id.ib_lamp:
                // Because lamp_type starts true, the first tap turns the light off.
                lamp_type = !lamp_type;
                if (lamp_type) {
                    mIbLamp.setBackgroundResource(R.mipmap.icon_music);
                    BluetoothData.setLight(true);
                } else {
                    mIbLamp.setBackgroundResource(R.mipmap.icon_music_close);
                    BluetoothData.setLight(false);
                }
                break;
            case R.id.ib_go_long:
                if (isStop) {
                    return;
                }
                soundPoolUtil.playSound(R.raw.bee);
                // The beep has already played, but swing does not toggle while forward or back is
                // held.
                if (upSpeedStatus || downSpeedStatus) {
                    return;
                }
                swingStatus = !swingStatus;
                if (swingStatus) {
                    mIbRock.setBackgroundResource(R.mipmap.rock_press);
                    // Swing is sent at the current gear; turning it off sends level 0.
                    BluetoothData.setSwingLevel(currentSwing);
                } else {
                    mIbRock.setBackgroundResource(R.mipmap.rock_hover);
                    BluetoothData.setSwingLevel(0);
                }
                break;
            case R.id.ib_return:
                getActivity().finish();
                break;
            case R.id.ib_stop:
                // Engaging the brake zeroes the forward level and clears any held forward or back
                // state and its looping sound; releasing the brake only changes the icon and the
                // brake signal.
                isStop = !isStop;
                if (isStop) {
                    soundPoolUtil.playSound(R.raw.shache);
                    BluetoothData.setBreak(true);
                    BluetoothData.setUpSpeedLevel(0);
                    if (upSpeedStatus) {
                        upSpeedStatus = false;
                        mIbGo.setBackgroundResource(R.mipmap.icon_up);
                        soundPoolUtil.stopSound(R.raw.forward);
                    }
                    if (downSpeedStatus) {
                        downSpeedStatus = false;
                        mIbBack.setBackgroundResource(R.mipmap.icon_down);
                        soundPoolUtil.stopSound(R.raw.back);
                    }
                    mIbStop.setBackgroundResource(R.mipmap.icon_stop_press);
                } else {
                    soundPoolUtil.playSound(R.raw.bee);
                    mIbStop.setBackgroundResource(R.mipmap.icon_stop);
                    BluetoothData.setBreak(false);
                }
                // Whether the brake goes on or off, an active swing is switched off and level 0 is
                // sent.
                if (swingStatus) {
                    mIbRock.setBackgroundResource(R.mipmap.rock_hover);
                    BluetoothData.setSwingLevel(0);
                    swingStatus = false;
                }
                break;
        }
    }

    public void setOnSelectFragmentListener(OnSelectFragmentListener onSelectFragmentListener) {
        mSelectFragmentListener = onSelectFragmentListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A move is consumed (returns true) only when the point, shifted 5 px left, is outside v;
        // for example, with v spanning x 100 to 180, a rawX of 186 gives 181, which is outside.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return !isTouchPointInView(v, (int) event.getRawX() - 5, (int) event.getRawY());
        } else {
            switch (v.getId()) {
                case R.id.ib_go:
                    // Forward presses are ignored while swinging or braked.
                    if (swingStatus) {
                        return false;
                    }
                    if (isStop) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mIbGo.setBackgroundResource(R.mipmap.icon_up_press);
                        upSpeedStatus = true;
                        soundPoolUtil.playSound(R.raw.forward, true);
                        BluetoothData.setUpSpeedLevel(currentSpeed);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        mIbGo.setBackgroundResource(R.mipmap.icon_up);
                        upSpeedStatus = false;
                        soundPoolUtil.stopSound(R.raw.forward);
                        BluetoothData.setUpSpeedLevel(0);
                    }
                    break;
                case R.id.ib_back:
                    // Back presses are ignored while swinging or braked.
                    if (swingStatus) {
                        return true;
                    }
                    if (isStop) {
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mIbBack.setBackgroundResource(R.mipmap.icon_down_press);
                        downSpeedStatus = true;
                        soundPoolUtil.playSound(R.raw.back, true);
                        BluetoothData.setDownSpeedLevel(currentSpeed);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        mIbBack.setBackgroundResource(R.mipmap.icon_down);
                        downSpeedStatus = false;
                        soundPoolUtil.stopSound(R.raw.back);
                        BluetoothData.setDownSpeedLevel(0);
                    }
                    break;
                case R.id.ib_voice:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mIbVoice.setBackgroundResource(R.mipmap.icon_trumpet_press);
                        BluetoothData.setSpeaker(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mIbVoice.setBackgroundResource(R.mipmap.icon_trumpet);
                        BluetoothData.setSpeaker(false);
                    }
                    break;
                case R.id.ib_music:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mIbMusic.setBackgroundResource(R.mipmap.icon_next_close);
                        BluetoothData.setNext(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mIbMusic.setBackgroundResource(R.mipmap.icon_next);
                        BluetoothData.setNext(false);
                    }
                    break;
            }
        }
        // Every non-move event that reaches here is reported as consumed.
        return true;
    }

    @Override
    public void moveTo(byte value) {
        // Turning is ignored while the brake is on.
        if (isStop) {
            return;
        }
        // Maps value onto the turn byte with integer math. Example: 0 gives 128, sent as -128; 25
        // gives 192 (-64); 50 gives 256, capped at 255 (-1); -50 gives 0.
        BluetoothData.setTurn((byte) Math.min((value * 128 / 50) + 128, 255));
        // Values from -10 to 10 are a dead zone that silences the turn sound; anything beyond
        // plays it looped.
        if (value >= -10 && value <= 10) {
            soundPoolUtil.stopSound(R.raw.turn);
        } else {
            soundPoolUtil.playSound(R.raw.turn, true);
        }
    }

    @Override
    public void down(CustomImageView customImageView) {

    }

    @Override
    public void release() {
        // Byte.MIN_VALUE is -128, the same byte moveTo sends for value 0, so releasing centres the
        // steering.
        BluetoothData.setTurn(Byte.MIN_VALUE);
        soundPoolUtil.stopSound(R.raw.turn);
    }

    @Override
    public void up(CustomImageView customImageView) {

    }

    @Override
    public void move(CustomImageView customImageView, boolean isLeft) {

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setSpeed(int id) {
        // The first switch returns the old gear's icon to unpressed; the second presses the new
        // one. Example: at gear 2, tapping gear 3 sets icon_two, then sets currentSpeed to 3 and
        // shows icon_three_press.
        switch (currentSpeed) {
            case 1:
                mIbGearOne.setBackgroundResource(R.mipmap.icon_one);
                break;
            case 2:
                mIbGearTwo.setBackgroundResource(R.mipmap.icon_two);
                break;
            case 3:
                mIbGearThree.setBackgroundResource(R.mipmap.icon_three);
                break;
        }

        switch (id) {
            case R.id.ib_gear_one:
                currentSpeed = 1;
                currentSwing = 1;
                mIbGearOne.setBackgroundResource(R.mipmap.icon_one_press);
                break;
            case R.id.ib_gear_two:
                currentSpeed = 2;
                currentSwing = 2;
                mIbGearTwo.setBackgroundResource(R.mipmap.icon_two_press);
                break;
            case R.id.ib_gear_three:
                currentSpeed = 3;
                currentSwing = 3;
                mIbGearThree.setBackgroundResource(R.mipmap.icon_three_press);
                break;
            // Any other id falls back to gear 2.
            default:
                currentSpeed = 2;
                currentSwing = 2;
                mIbGearTwo.setBackgroundResource(R.mipmap.icon_two_press);
                break;
        }
        // The new gear takes effect at once: on the swing level if swinging, otherwise on
        // whichever drive button is held.
        if (swingStatus) {
            BluetoothData.setSwingLevel(currentSwing);
        } else {
            if (upSpeedStatus) {
                BluetoothData.setUpSpeedLevel(currentSpeed);
            }
            if (downSpeedStatus) {
                BluetoothData.setDownSpeedLevel(currentSpeed);
            }
        }

    }

    //    展示动画
    private void animationShow(View v, int longX, int longY) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, "translationX", 0, longX),
                ObjectAnimator.ofFloat(v, "translationY", 0, longY),
                ObjectAnimator.ofFloat(v, "scaleX", 0, 1),
                ObjectAnimator.ofFloat(v, "scaleY", 0, 1),
                ObjectAnimator.ofFloat(v, "alpha", 0, 1)
        );
        set.start();
    }

    //隐藏动画
    private void animationHint(View v, int longX, int longY) {
        // v is set to GONE before the reverse animation, which runs from the offset back to the
        // origin while shrinking and fading.
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, "translationX", longX, 0),
                ObjectAnimator.ofFloat(v, "translationY", longY, 0),
                ObjectAnimator.ofFloat(v, "scaleX", 1, 0),
                ObjectAnimator.ofFloat(v, "scaleY", 1, 0),
                ObjectAnimator.ofFloat(v, "alpha", 1, 0)
        );
        set.start();
    }

    /**
     * 恢复到默认状态
     */
    @Override
    public void setDefaultStatus() {
        // Only the lamp flag and icon are reset; the host activity calls this from onPause while
        // this page is visible.
        lamp_type = true;
        mIbLamp.setBackgroundResource(R.mipmap.icon_music);
    }

    /**
     * 判断手指是否触碰到指定控件区域
     */
    private boolean isTouchPointInView(View v, int x, int y) {
        // A null view counts as not touched.
        if (v == null) {
            return false;
        }
        //获取控件在屏幕中的位置
        int[] mLocation = new int[2];
        v.getLocationOnScreen(mLocation);
        int left = mLocation[0];
        int top = mLocation[1];
        int right = left + v.getMeasuredWidth();
        int bottom = top + v.getMeasuredHeight();
        // Edges count as inside here: with top 200 and measured height 50, y values 200 through
        // 250 match.
        if (y >= top && y <= bottom && x >= left
                && x <= right) {
            return true;
        }
        return false;
    }

    @Override
    public void move(MyButton myButton, boolean tag) {
        // A true tag comes from the move that left the button, the last event MyButton delivers,
        // so the release is handled here instead of on ACTION_UP.
        if (tag) {
            up(myButton);
        }
    }

    @Override
    public void down(MyButton myButton) {
        switch (myButton.getId()) {
            case R.id.ib_go:
                // A forward press while swinging or braked sets no state, so the matching up() has
                // nothing to undo.
                if (swingStatus) {
                    return;
                }
                if (isStop) {
                    return;
                }
                mIbGo.setBackgroundResource(R.mipmap.icon_up_press);
                upSpeedStatus = true;
                soundPoolUtil.playSound(R.raw.forward, true);
                BluetoothData.setUpSpeedLevel(currentSpeed);
                break;
            case R.id.ib_back:
                if (swingStatus) {
                    return;
                }
                if (isStop) {
                    return;
                }
                mIbBack.setBackgroundResource(R.mipmap.icon_down_press);
                downSpeedStatus = true;
                soundPoolUtil.playSound(R.raw.back, true);
                BluetoothData.setDownSpeedLevel(currentSpeed);
                break;

            case R.id.ib_voice:
                mIbVoice.setBackgroundResource(R.mipmap.icon_trumpet_press);
                BluetoothData.setSpeaker(true);
                break;
            case R.id.ib_music:
                mIbMusic.setBackgroundResource(R.mipmap.icon_next_close);
                BluetoothData.setNext(true);
                break;
        }
    }

    @Override
    public void up(MyButton myButton) {
        switch (myButton.getId()) {
            case R.id.ib_go:
                // When braked, this returns without clearing anything; engaging the brake has
                // already cleared both drive states.
                if (swingStatus) {
                    return;
                }
                if (isStop) {
                    return;
                }
                mIbGo.setBackgroundResource(R.mipmap.icon_up);
                upSpeedStatus = false;
                soundPoolUtil.stopSound(R.raw.forward);
                BluetoothData.setUpSpeedLevel(0);
                break;
            case R.id.ib_back:
                if (swingStatus) {
                    return;
                }
                if (isStop) {
                    return;
                }
                mIbBack.setBackgroundResource(R.mipmap.icon_down);
                downSpeedStatus = false;
                soundPoolUtil.stopSound(R.raw.back);
                BluetoothData.setDownSpeedLevel(0);
                break;
            // Horn and next-track have no guards: the signal is always turned off on release.
            case R.id.ib_voice:
                mIbVoice.setBackgroundResource(R.mipmap.icon_trumpet);
                BluetoothData.setSpeaker(false);
                break;
            case R.id.ib_music:
                mIbMusic.setBackgroundResource(R.mipmap.icon_next);
                BluetoothData.setNext(false);
                break;
        }
    }
}
