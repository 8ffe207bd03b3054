/*
 * Lets the user drive by tilting the device. While the start button is held, gravity readings
 * become forward/back speed levels, a turn byte and a joystick position, which are pushed to
 * BluetoothData with matching sound loops. onViewCreated binds the views and listeners and fetches
 * the gravity sensor. The MyButton callbacks down, up and move start or end sensor updates.
 * setDefaultStatus is the shared reset path: it re-centres the joystick, unregisters the listener,
 * reinitialises BluetoothData and stops all sounds. Clicks switch fragments through
 * OnSelectFragmentListener, toggle icons or send the Bluetooth serial code.
 */
package com.welvirix.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvirix.app.ControllerView;
import com.welvirix.app.MyButton;
import com.welvirix.app.MyButtonLinster;
import com.welvirix.app.R;
import com.welvirix.app.utils.BluetoothData;
import com.welvirix.app.utils.SoundPoolUtil;

/**
 * 体感模式 fragment
 */

public class SensorFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, MyButtonLinster {
    private static final String TAG = "SensorFragment";
    //标志是否是第一次调用传感器
    private boolean firstchange = true;
    private OnSelectFragmentListener mSelectFragmentListener;
    private MyButton mIbStart;
    private ControllerView mCvContro;
    private ImageView mIvSteer;
    private ImageView mIbReturn;
    private ImageButton mIbToSensor, mIbToVoice, mIbVoice, mIbLamp, mIbMusic, mIbGearOne, mIbGearTwo, mIbGearThree, mIbBlu;
    private View background;
    // 用于接收fragment传递来的参数
    private Bundle mBundle;
    // fragment 类型
    private String type;
    /**
     * 传感器管理器
     */
    private SensorManager mSensorManager;
    /**
     * 传感器
     */
    private Sensor mSensor;
    private SoundPoolUtil soundPoolUtil;
    /**
     * Icon toggles: true means the normal icon is shown and false the pressed or closed one; each
     * click in onClick flips one of them.
     */
    private boolean lamp_type = true;
    private boolean music_type = true;
    private boolean trumpet_type = true;
    /**
     * moveing and touchIndex are guarded by mIbStart in onTouch; a touchIndex of -1 means no
     * pointer currently owns the start button.
     */
    private boolean moveing = false;
    private int touchIndex = -1;
    /**
     * Used to restore the Bluetooth icon one second after a tap.
     */
    Handler handler = new Handler();

    public SensorFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sensor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sound helper must be ready before any reset or sensor callback calls it.
        soundPoolUtil = SoundPoolUtil.getInstance(getActivity());
        // 初始化控件
        initView(view);
        // 初始化监听
        initListener();
        // 初始化传感器
        initSensor();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 获取传递的参数
        mBundle = getArguments();
        if (mBundle != null) {
            // 根据 key 获取所传递的 type
            type = mBundle.getString("type");
        }
    }


    // 初始化控件方法
    private void initView(View view) {
        mIbStart = (MyButton) view.findViewById(R.id.ib_start);
        mCvContro = (ControllerView) view.findViewById(R.id.controller);
        mIvSteer = (ImageView) view.findViewById(R.id.iv_steer);
        mIbReturn = (ImageView) view.findViewById(R.id.ib_return);
        // 设置摇杆
        mCvContro.setSteer(mIvSteer);
        // 设置摇杆回复
        mCvContro.setRecover(true);

        mIbToVoice = (ImageButton) view.findViewById(R.id.ib_to_voice);
        mIbToSensor = (ImageButton) view.findViewById(R.id.ib_to_sensor);
        mIbVoice = (ImageButton) view.findViewById(R.id.ib_voice);
        mIbLamp = (ImageButton) view.findViewById(R.id.ib_lamp);
        mIbMusic = (ImageButton) view.findViewById(R.id.ib_music);
        // These three buttons start hidden, but initListener still attaches their click handlers.
        mIbVoice.setVisibility(View.GONE);
        mIbLamp.setVisibility(View.GONE);
        mIbMusic.setVisibility(View.GONE);
        mIbGearOne = (ImageButton) view.findViewById(R.id.ib_gear_one);
        mIbGearTwo = (ImageButton) view.findViewById(R.id.ib_gear_two);
        mIbGearThree = (ImageButton) view.findViewById(R.id.ib_gear_three);
        mIbBlu = (ImageButton) view.findViewById(R.id.ib_blu);
        mIbToSensor.setVisibility(View.GONE);
        mIbToVoice.setVisibility(View.GONE);
        background = view.findViewById(R.id.sensorBackground);
        // language defaults to 3 when unset, so only a stored 0 keeps the layout's own images; any
        // other value, including no saved choice, swaps in the _en return and start images.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("data_language", Context.MODE_PRIVATE);
        int language = sharedPreferences.getInt("language", 3);
        if (language != 0) {
            mIbReturn.setBackgroundResource(R.mipmap.icon_return_en);
            mIbStart.setBackgroundResource(R.mipmap.start_sensor_en);
        }
    }

    // 初始化监听
    private void initListener() {
        mIbReturn.setOnClickListener(this);
        mIbToVoice.setOnClickListener(this);
        mIbToSensor.setOnClickListener(this);
        mIbVoice.setOnClickListener(this);
        mIbLamp.setOnClickListener(this);
        mIbMusic.setOnClickListener(this);
        mIbBlu.setOnClickListener(this);
        // The start button reports press, release and drag through MyButtonLinster (down, up,
        // move), not through a click listener.
        mIbStart.setMoveLister(this);
    }

    // 初始化传感器
    private void initSensor() {
        // 获取传感器管理
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // 获取传感器
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

    }

    // 设置速度档位
    private void setSpeedStatus(int speed) {
        // All three gear icons are reset first, so at most one is highlighted; a speed outside 1
        // to 3 leaves all three unpressed.
        mIbGearOne.setBackgroundResource(R.mipmap.icon_one);
        mIbGearTwo.setBackgroundResource(R.mipmap.icon_two);
        mIbGearThree.setBackgroundResource(R.mipmap.icon_three);
        switch (speed) {
            case 1:
                mIbGearOne.setBackgroundResource(R.mipmap.icon_one_press);
                break;
            case 2:
                mIbGearTwo.setBackgroundResource(R.mipmap.icon_two_press);
                break;
            case 3:
                mIbGearThree.setBackgroundResource(R.mipmap.icon_three_press);
                break;

        }
    }

    // 点击事件
    @Override
    public void onClick(View view) {
        Log.i(TAG, "onClick " + view.getId());
        switch (view.getId()) {
            case R.id.ib_to_sensor:
                // mSelectFragmentListener must be set through setOnSelectFragmentListener before
                // these clicks. Index 0 serves both ib_to_sensor and ib_return and index 1 serves
                // ib_to_voice; each switch is followed by a full reset, so the sensor stops
                // feeding BluetoothData.
                mSelectFragmentListener.select(0);
                setDefaultStatus();
                break;
            case R.id.ib_to_voice:
                mSelectFragmentListener.select(1);
                setDefaultStatus();
                break;
            case R.id.ib_return:
                mSelectFragmentListener.select(0);
                setDefaultStatus();
                break;
            case R.id.ib_voice:
                //喇叭
                trumpet_type = !trumpet_type;
                if (trumpet_type) {
                    mIbVoice.setBackgroundResource(R.mipmap.icon_trumpet);
                } else {
                    mIbVoice.setBackgroundResource(R.mipmap.icon_trumpet_press);
                }
                break;
            case R.id.ib_lamp:
                //灯
                lamp_type = !lamp_type;
                if (lamp_type) {
                    mIbLamp.setBackgroundResource(R.mipmap.icon_next);
                } else {
                    mIbLamp.setBackgroundResource(R.mipmap.icon_next_close);
                }
                break;
            case R.id.ib_music:
                //音乐
                music_type = !music_type;
                if (music_type) {
                    mIbMusic.setBackgroundResource(R.mipmap.icon_music);
                } else {
                    mIbMusic.setBackgroundResource(R.mipmap.icon_music_close);
                }
                break;
            case R.id.ib_blu:
                //蓝牙
                mIbBlu.setBackgroundResource(R.mipmap.bt_icon_blu_p);
                BluetoothData.sendSerialCode();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIbBlu.setBackgroundResource(R.mipmap.bt_icon_blu);
                    }
                }, 1000);
                break;
        }
    }

    public void setOnSelectFragmentListener(OnSelectFragmentListener mSelectFragmentListener) {
        this.mSelectFragmentListener = mSelectFragmentListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.ib_start:
                // getAction is not masked, so secondary-pointer downs and ups arrive as other
                // codes and fall to the default branch, which returns false.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        synchronized (mIbStart) {
                            // Only the first pointer claims the button; while touchIndex is set, a
                            // further ACTION_DOWN is refused with false.
                            if (touchIndex == -1) {
                                touchIndex = event.getActionIndex();
                                // The same rate that down() uses.
                                mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
                                moveing = true;
                                return true;
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // The point is checked in screen coordinates, shifted 5 px left. Leaving
                        // the bounds is only logged; the drive state is not changed.
                        if (!isTouchPointInView(view, (int) event.getRawX() - 5, (int) event.getRawY())) {
                            Log.d(TAG, "onTouch: ----------超出范围");
                        }
                        return false;

                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "onTouch: ----------up");
                    // ACTION_UP has no break and falls through here, so a lift and a cancel share
                    // the same release path.
                    case MotionEvent.ACTION_CANCEL:
                        synchronized (mIbStart) {
                            // A release is consumed but ignored unless a press is active and the
                            // event's pointer index matches the one that started it.
                            if (!moveing || touchIndex <= -1 || !(event.getActionIndex() == touchIndex))
                                return true;
                            setDefaultStatus();
                            moveing = false;
                            touchIndex = -1;
                        }
                        return true;
                    default:
                        return false;
                }
        }
        return false;
    }

    // 判断触摸点是否在 view 范围内
    private boolean isTouchPointInView(View view, int x, int y) {
        // Bounds are inclusive and measured from getLocationOnScreen's top-left corner, so x and y
        // must be raw screen coordinates such as getRawX and getRawY give.
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return (y >= top && y <= bottom && x >= left && x <= right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before BluetoothData is reinitialised, so no later reading
        // writes to it after teardown.
        mSensorManager.unregisterListener(mSensorEventListener);
        BluetoothData.initializeStatus(getActivity());
        soundPoolUtil.stopAllSound();
    }

    @Override
    public void setDefaultStatus() {
        // The joystick is centred and the listener removed before BluetoothData is reinitialised,
        // so no late reading overwrites the reset values; sounds are stopped last.
        mCvContro.restorePosition();
        mSensorManager.unregisterListener(mSensorEventListener);
        BluetoothData.initializeStatus(getActivity());
        soundPoolUtil.stopAllSound();
    }

    @Override
    public void move(MyButton ownButton, boolean buttonstate) {
        // Only a true buttonstate resets; false leaves the current tilt drive running.
        if (buttonstate)
            setDefaultStatus();
    }

    @Override
    public void down(MyButton ownButton) {
        // Pressing starts gravity updates at game rate; each reading reaches onSensorChanged until
        // setDefaultStatus unregisters the listener.
        mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void up(MyButton ownButton) {
        setDefaultStatus();
    }

    // 传感器变化监听
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.d(TAG, "onSensorChanged: ");
            // 第一次回调只复位摇杆
            if (firstchange) {
                // The flag is never set back to true, so only the very first reading in the
                // fragment's life is dropped; later presses act on their first reading.
                mCvContro.restorePosition();
                firstchange = false;
                return;
            }
            // values[1] (side tilt, about ±9.8) is mapped onto 0 to 256 with 128 as centre, then
            // narrowed to a byte. For example, 5 gives 192, stored as -64; -5 gives 64; 0 gives
            // 128, stored as -128, which is the same centre value sent below for the dead zone.
            byte direction_tmp = (byte) ((event.values[1] / 10.0 + 1.0) * 128.0);
            // values[0] above 2 selects a down speed with the back sound: (2,3) is level 1, [3,5)
            // is level 2, and 5 or more is level 3. For example, 4.0 gives level 2.
            if (event.values[0] > 2.0f) {
                if (event.values[0] < 3.0f) {
                    //低速 1
                    BluetoothData.setDownSpeedLevel(1);
                    setSpeedStatus(1);
                } else if (event.values[0] < 5.0f) {
                    //中速 2
                    BluetoothData.setDownSpeedLevel(2);
                    setSpeedStatus(2);
                } else {
                    //高速 3
                    BluetoothData.setDownSpeedLevel(3);
                    setSpeedStatus(3);
                }

                soundPoolUtil.playSound(R.raw.back, true);
            } else if (event.values[0] < -1.0f) {
                // values[0] below -1 selects an up speed with the forward sound: (-2,-1) is level
                // 1, (-4,-2] is level 2, and -4 or less is level 3. These thresholds are not
                // mirrored with the down side, so the dead zone runs from -1 to 2 inclusive.
                if (event.values[0] > -2.0f) {
                    //低速 1
                    BluetoothData.setUpSpeedLevel(1);
                    setSpeedStatus(1);
                } else if (event.values[0] > -4.0f) {
                    //中速 2
                    BluetoothData.setUpSpeedLevel(2);
                    setSpeedStatus(2);
                } else {
                    //高速 3
                    BluetoothData.setUpSpeedLevel(3);
                    setSpeedStatus(3);
                }

                soundPoolUtil.playSound(R.raw.forward, true);
            } else {
                // In the dead zone only the up level is set to 0 and both drive loops are stopped;
                // the gear icons keep their last highlight.
                BluetoothData.setUpSpeedLevel(0);
                soundPoolUtil.stopSound(R.raw.back);
                soundPoolUtil.stopSound(R.raw.forward);
            }
            // Turning starts beyond ±2; inside that band the centre byte -128 is sent and the turn
            // loop is stopped.
            if (event.values[1] > 2.0f) {
                soundPoolUtil.playSound(R.raw.turn, true);
                BluetoothData.setTurn(direction_tmp);
            } else if (event.values[1] < -2.0f) {
                soundPoolUtil.playSound(R.raw.turn, true);
                BluetoothData.setTurn(direction_tmp);
            } else {
                BluetoothData.setTurn((byte) -128);
                soundPoolUtil.stopSound(R.raw.turn);
            }


            // The joystick follows every reading, dead zone included. For example, values[1]=5 and
            // values[0]=-3 give x=192 and y=(int)89.6=89, and a full ±9.8 tilt spans about 2 to
            // 253.
            int x = (int) (128 * (event.values[1] / 10.0 + 1));
            int y = (int) (128 * (event.values[0] / 10.0 + 1));
            // 不管怎么样摇杆都要跟着变
            mCvContro.setSteerXPosition(x);
            mCvContro.setSteerYPosition(y);


        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

}
