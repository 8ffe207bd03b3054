/*
 * Drives a voice-control screen for the car over Bluetooth. Holding the talk button starts the
 * Baidu ASR event manager, and releasing it stops it. The final recognized phrase is matched
 * against Chinese command words, which set drive, turn, swing, brake and gear values through
 * BluetoothData. The go, back and swing commands track which motion is active in three flags, and
 * setSpeedLevel reads them so a gear change applies to that motion. setDefaultStatus clears
 * BluetoothData and the button highlights on resume and on navigation.
 */
package com.welvirix.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.welvirix.app.MainActivity;
import com.welvirix.app.R;
import com.welvirix.app.utils.BluetoothData;
import com.welvirix.app.utils.SoundPoolUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 声控
 */
public class VoiceFragment extends BaseFragment implements View.OnClickListener,
		View.OnTouchListener, EventListener {
	
	private static final String TAG = "VoiceFragment";

	/* 语音控制部分 */
	private EventManager asr;
	/**
	 * Read only in start(). While it is false, asr.start carries no decoder key, although
	 * loadOfflineEngine always loads the grammar with decoder 2.
	 */
	protected boolean enableOffline = false;    //是否开启离线命令词功能
	/* 控制功能按钮 */
	private ImageView mIbReturn;
	/* 切换成声控图 标 */
	private ImageButton mIbToVoice;
	/* 切换成传感图标 */
	private ImageButton mIbToSensor;
	/* 前进 */
	private ImageButton mIbVoiceGo;
	/* 后退 */
	private ImageButton mIbVoiceBack;
	/* 停止 */
	private ImageButton mIbVoiceStop;
	/* 左转 */
	private ImageButton mIbVoiceLeft;
	/* 右转 */
	private ImageButton mIbVoiceRight;
	/* 摇摆 */
	private ImageButton mIbVoiceSwing;
	/* 声控选项 */
	private ImageButton mIbVoice;
	/* 大灯 */
	private ImageButton mIbLamp;
	/* 音乐 */
	private ImageButton mIbMusic;
	/* 档位1 */
	private ImageButton mIbGearOne;
	/* 档位2 */
	private ImageButton mIbGearTwo;
	/* 档位3 */
	private ImageButton mIbGearThree;
	/* 点按说话 */
	private ImageButton mIbOpenVoice;
	private TextView mTvTips;
	/* 蓝牙连接 */
	private ImageButton mIbBlu;

	/**
	 * Bound to the looper of the thread that constructs the fragment. It runs the delayed
	 * Bluetooth-icon and turn resets.
	 */
	private Handler handler = new Handler();

	/**
	 * Must be set through setOnSelectFragmentListener before the return or switch buttons are
	 * clicked, because onClick calls select on it directly.
	 */
	private OnSelectFragmentListener mSelectFragmentListener;
	/* 向下的键是否在被按下去成状态 */
	private boolean downSpeedStatus;
	/* 向上的键是否在被按下去成状态 */
	private boolean upSpeedStatus;
	/* 摇摆的键是否在被按下去成状态 */
	private boolean swingStatus;

	/* 当前档位 */
	private int currentSpeed = 2;

	/* 当前摇摆档位 */
	private int currentSwing = 2;

	private boolean lamp_type = true;
	private boolean music_type = true;

	private boolean trumpet_type = true;
	private MainActivity mContext;

	/**
	 * True while braking. The stop button toggles it and a voice stop command sets it. Only
	 * another stop-button press clears it, and while it is true onTouch ignores the talk button.
	 */
	private boolean isStop = false;
	private Bundle mBundle;
	private String type;
	private SoundPoolUtil soundPoolUtil;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_voice, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		soundPoolUtil = SoundPoolUtil.getInstance(getActivity());
		initView(view);
		mContext = (MainActivity) getActivity();
		initListener();
		// Created after the listeners are attached and before loadOfflineEngine, which sends its
		// load command on this manager straight away.
		asr = EventManagerFactory.create(mContext, "asr");
		loadOfflineEngine();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mBundle = getArguments();
		if (mBundle != null) {
			type = mBundle.getString("type");
		}
	}

	private void initView(View view) {
		mIbGearOne = (ImageButton) view.findViewById(R.id.ib_gear_one);
		mIbGearTwo = (ImageButton) view.findViewById(R.id.ib_gear_two);
		mIbGearThree = (ImageButton) view.findViewById(R.id.ib_gear_three);
		mIbOpenVoice = (ImageButton) view.findViewById(R.id.ib_open_voice);
		mIbReturn = (ImageView) view.findViewById(R.id.ib_return);
		mIbToVoice = (ImageButton) view.findViewById(R.id.ib_to_voice);
		mIbToSensor = (ImageButton) view.findViewById(R.id.ib_to_sensor);
		mIbVoiceGo = (ImageButton) view.findViewById(R.id.ib_voice_go);
		mIbVoiceBack = (ImageButton) view.findViewById(R.id.ib_voice_back);
		mIbVoiceLeft = (ImageButton) view.findViewById(R.id.ib_voice_left);
		mIbVoiceRight = (ImageButton) view.findViewById(R.id.ib_voice_right);
		mIbVoiceStop = (ImageButton) view.findViewById(R.id.ib_voice_stop);
		mIbVoice = (ImageButton) view.findViewById(R.id.ib_voice);
		mIbLamp = (ImageButton) view.findViewById(R.id.ib_lamp);
		mIbMusic = (ImageButton) view.findViewById(R.id.ib_music);
		mIbVoiceSwing = (ImageButton) view.findViewById(R.id.ib_voice_swing);
		mTvTips = (TextView) view.findViewById(R.id.tv_tips);
		mIbVoice.setVisibility(View.GONE);
		mIbLamp.setVisibility(View.GONE);
		mIbMusic.setVisibility(View.GONE);
		mIbToSensor.setVisibility(View.GONE);
		mIbToVoice.setVisibility(View.GONE);

		mIbBlu = (ImageButton) view.findViewById(R.id.ib_blu);

		int index = getActivity()
				.getSharedPreferences("data_language", Context.MODE_PRIVATE)
				.getInt("language", 3);
		// The stored index defaults to 3 when absent. Any value other than 0 swaps in the English
		// images and tip text, so only 0 keeps the layout's own resources.
		if (index != 0) {
			mIbReturn.setBackgroundResource(R.mipmap.icon_return_en);
			mTvTips.setText("press the voice icon and speak command, then release it");
			mIbVoiceGo.setBackgroundResource(R.drawable.select_voice_btn_bg_go_en);
			mIbVoiceBack.setBackgroundResource(R.drawable.select_voice_btn_bg_back_en);
			mIbVoiceSwing.setBackgroundResource(R.drawable.select_voice_btn_bg_swing_en);
			mIbVoiceLeft.setBackgroundResource(R.drawable.select_voice_btn_bg_left_en);
			mIbVoiceRight.setBackgroundResource(R.drawable.select_voice_btn_bg_right_en);
		}
	}

	/**
	 * The direction and gear buttons get no listeners. Their look changes only through voice
	 * commands via setCurrentStatus and setSpeedLevel.
	 */
	private void initListener() {
		mIbReturn.setOnClickListener(this);

		mIbOpenVoice.setOnTouchListener(this);

		mIbToVoice.setOnClickListener(this);

		mIbToSensor.setOnClickListener(this);
		mIbVoice.setOnClickListener(this);
		mIbLamp.setOnClickListener(this);
		mIbMusic.setOnClickListener(this);
		mIbVoiceStop.setOnClickListener(this);

		mIbBlu.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回主页
		case R.id.ib_return:
			mSelectFragmentListener.select(0);
			setDefaultStatus();
			break;
		case R.id.ib_to_voice:
			mSelectFragmentListener.select(0);
			setDefaultStatus();
			break;
		case R.id.ib_to_sensor:
			mSelectFragmentListener.select(2);
			setDefaultStatus();
			break;
		case R.id.ib_voice_stop:
			// Toggles braking. On the first press it resets BluetoothData, sets the brake, plays
			// the brake sound and clears every direction highlight. On the second press it only
			// releases the brake and restores the icon, so motion must be re-issued by voice.
			isStop = !isStop;
			if (isStop) {
				BluetoothData.resetStatus();
				BluetoothData.setBreak(true);
				soundPoolUtil.playSound(R.raw.shache);
				mIbVoiceStop.setBackgroundResource(R.mipmap.icon_stop_press);
				mIbVoiceGo.setActivated(false);
				mIbVoiceBack.setActivated(false);
				mIbVoiceLeft.setActivated(false);
				mIbVoiceRight.setActivated(false);
				mIbVoiceSwing.setActivated(false);
			} else {
				BluetoothData.setBreak(false);
				mIbVoiceStop.setBackgroundResource(R.mipmap.icon_stop);
			}
			break;
		 case R.id.ib_blu:
			 mIbBlu.setBackgroundResource(R.mipmap.bt_icon_blu_p);
			 BluetoothData.sendSerialCode();
			 // Shows the pressed icon for 1000 ms after sending the serial code, then restores the
			 // normal icon.
			 handler.postDelayed(new Runnable() {
				 @Override
				 public void run() {
					 mIbBlu.setBackgroundResource(R.mipmap.bt_icon_blu);
				 }
			 }, 1000);
			 break;
		}
	}

	public void setOnSelectFragmentListener(
			OnSelectFragmentListener mSelectFragmentListener) {
		this.mSelectFragmentListener = mSelectFragmentListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (id == R.id.ib_open_voice) {
			// While braking, every touch is swallowed, so no recognition can start until the stop
			// button is pressed again.
			if (isStop){
				return true;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按下开始录音
				mIbOpenVoice.setBackgroundResource(R.mipmap.icon_voice_press);
				Log.d(TAG, "onTouch: 开始语音识别");
				start();

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// 松开结束录音
				mIbOpenVoice.setBackgroundResource(R.mipmap.bg_voice);
				// Stopping lets the engine finish recognition; the final text arrives later
				// through onEvent.
				asr.send("asr.stop", null, null, 0, 0);
			}
		}

		// Returning true consumes every event on this view, including moves, so the talk button
		// never produces a click.
		return true;

	}

	@SuppressLint("HandlerLeak")
	private void start() {
		// Registers this fragment on every press; onDestroy unregisters it once.
		asr.registerListener(this); //  EventListener 中 onEvent方法
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (enableOffline) {
			map.put("decoder", 2);
		}
		map.put("accept-audio-volume", false);
		String json = new JSONObject(map).toString();
		asr.send("asr.start", json, null, 0, 0);
	}

	@Override
	public void onEvent(String name, String params, byte[] data, int offset, int length) {
		if (name.equals("asr.partial")) {
			// 识别相关的结果都在这里
			try {
				// Partial events are ignored unless their parameters contain a final_result key.
				// Only then is best_result parsed and acted on.
				if (params.contains("\"final_result\"")){
					//最终识别结果
					JSONObject json = new JSONObject(params);
					String result = json.getString("best_result");
					Log.d(TAG, "onEvent: result : " + result);
					setContro(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 抽象出来语音控制控制小车方法
	 */
	private void setContro(String result) {
		// Branches are checked in this order and matched by single characters as well as full
		// phrases. For example, "向前" drives forward, and a phrase holding both 前 and 后 also drives
		// forward because that branch is tested first. Go, back and swing each set one motion flag
		// and clear the other two.
		if ("前进".equals(result) || result.contains("前") || result.contains("进")) {
			BluetoothData.setUpSpeedLevel(currentSpeed);
			BluetoothData.setSwingLevel(0);
			upSpeedStatus = true;
			downSpeedStatus = false;
			swingStatus = false;
			setCurrentStatus(R.id.ib_voice_go);
		} else if ("后退".equals(result) || result.contains("后") || result.contains("退")) {
			BluetoothData.setDownSpeedLevel(currentSpeed);
			BluetoothData.setSwingLevel(0);
			upSpeedStatus = false;
			downSpeedStatus = true;
			swingStatus = false;
			setCurrentStatus(R.id.ib_voice_back);
		} else if ("左转".equals(result) || result.contains("左")) {
			// Left and right send a turn byte, highlight the button, then after 500 ms send 0x80
			// and clear the highlight. Each turn command is therefore followed half a second later
			// by that reset.
			BluetoothData.setTurn((byte) 0x40);
			setCurrentStatus(R.id.ib_voice_left);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					BluetoothData.setTurn((byte) 0x80);
					mIbVoiceLeft.setActivated(false);
				}
			}, 500);
		} else if ("右转".equals(result) || result.contains("右")) {
			BluetoothData.setTurn((byte) 0xa0);
			setCurrentStatus(R.id.ib_voice_right);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothData.setTurn((byte) 0x80);
                    mIbVoiceRight.setActivated(false);
                }
            }, 500);
		} else if ("停止".equals(result) || result.contains("停") || result.contains("止") || "刹车".equals(result) || result.contains("刹") ) {
			// A voice stop sets isStop, so further voice input is blocked until the stop button is
			// pressed. The stop button will then release the brake on its first press.
			isStop = true;
			BluetoothData.resetStatus();
			BluetoothData.setBreak(true);
			setCurrentStatus(R.id.ib_voice_stop);
			upSpeedStatus = false;
			downSpeedStatus = false;
			swingStatus = false;
		} else if ("摇摆".equals(result) || result.contains("摇") || result.contains("摆")) {
			BluetoothData.setSwingLevel(currentSwing);
			BluetoothData.setUpSpeedLevel(0);
			upSpeedStatus = false;
			downSpeedStatus = false;
			swingStatus = true;
			setCurrentStatus(R.id.ib_voice_swing);
		} else if ("一档".equals(result) || result.contains("1") || result.contains("一")) {
			setSpeedLevel(1);
		} else if ("二档".equals(result) || result.contains("2") || result.contains("二")) {
			setSpeedLevel(2);
		}
		// This is a separate if, not part of the chain. It runs even after an earlier branch
		// matched, so "前进三档" both drives forward and then sets gear 3.
		if ("三档".equals(result) || result.contains("3") || result.contains("三")) {
			setSpeedLevel(3);
		}
	}

	/**
	 * 设置档位速度，或者摇摆速度
	 */
	private void setSpeedLevel(int speedLevel) {
		// The swing level always follows the gear. Only the motion whose flag is set receives the
		// new level. For example, driving forward at gear 2 and then saying "一档" calls
		// setUpSpeedLevel(1) and highlights gear one.
		currentSpeed = speedLevel;
		currentSwing = currentSpeed;
		if (upSpeedStatus){
			BluetoothData.setUpSpeedLevel(currentSpeed);
		} else if (downSpeedStatus){
			BluetoothData.setDownSpeedLevel(currentSpeed);
		} else if (swingStatus){
			BluetoothData.setSwingLevel(currentSwing);
		}
		// All three gear icons are reset first, so exactly one is highlighted for levels 1 to 3.
		mIbGearOne.setBackgroundResource(R.mipmap.icon_one);
		mIbGearTwo.setBackgroundResource(R.mipmap.icon_two);
		mIbGearThree.setBackgroundResource(R.mipmap.icon_three);
		switch (speedLevel) {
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

	/**
	 * 设置当前状态
	 */
	private void setCurrentStatus(int resId){
		// setContro calls this with the motion button ids. Go, back and swing exclude each other,
		// left and right exclude each other, and stop clears all five.
		switch (resId) {
			case R.id.ib_gear_one:
				mIbGearOne.setBackgroundResource(R.mipmap.icon_one_press);
				mIbGearTwo.setBackgroundResource(R.mipmap.icon_two);
				mIbGearThree.setBackgroundResource(R.mipmap.icon_three);
				break;
			case R.id.ib_gear_two:
				mIbGearTwo.setBackgroundResource(R.mipmap.icon_two_press);
				mIbGearOne.setBackgroundResource(R.mipmap.icon_one);
				mIbGearThree.setBackgroundResource(R.mipmap.icon_three);
				break;
			case R.id.ib_gear_three:
				mIbGearOne.setBackgroundResource(R.mipmap.icon_three_press);
				mIbGearTwo.setBackgroundResource(R.mipmap.icon_one);
				mIbGearThree.setBackgroundResource(R.mipmap.icon_two);
				break;
			case R.id.ib_voice_back:
				mIbVoiceBack.setActivated(true);
				mIbVoiceGo.setActivated(false);
				mIbVoiceSwing.setActivated(false);
				break;
			case R.id.ib_voice_go:
				mIbVoiceGo.setActivated(true);
				mIbVoiceBack.setActivated(false);
				mIbVoiceSwing.setActivated(false);
				break;
			case R.id.ib_voice_stop:
				mIbVoiceStop.setBackgroundResource(R.mipmap.icon_stop_press);
				mIbVoiceGo.setActivated(false);
				mIbVoiceBack.setActivated(false);
				mIbVoiceSwing.setActivated(false);
				mIbVoiceRight.setActivated(false);
				mIbVoiceLeft.setActivated(false);
				break;
			case R.id.ib_voice_left:
				mIbVoiceLeft.setActivated(true);
				mIbVoiceRight.setActivated(false);
				break;
			case R.id.ib_voice_right:
				mIbVoiceRight.setActivated(true);
				mIbVoiceLeft.setActivated(false);
				break;
			case R.id.ib_voice_swing:
				mIbVoiceSwing.setActivated(true);
				mIbVoiceBack.setActivated(false);
				mIbVoiceGo.setActivated(false);
				break;
		}
	}

	/**
	 * 加载离线命令词引擎,用户刚进入程序时加载
	 */
	private void loadOfflineEngine() {
		// Loads the offline command grammar from the app assets with decoder 2 as soon as the
		// manager exists.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("decoder", 2);
		params.put("grammar", "assets://baidu_speech_grammar.bsg");
        String json = new JSONObject(params).toString();
        asr.send("asr.kws.load", json, null, 0, 0);
	}

	/**
	 * 卸载离线命令词引擎
	 */
	private void unloadOfflineEngine() {
		asr.send("asr.kws.unload", null, null, 0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any running recognition before unregistering, so no late event reaches the
		// destroyed fragment, then unloads the grammar.
		asr.send("asr.cancel", "{}", null, 0, 0);
		asr.unregisterListener(this);
		unloadOfflineEngine();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Every return to this screen resets BluetoothData and the motion highlights.
		setDefaultStatus();
	}

	@Override
	public void setDefaultStatus() {
		Log.i(TAG, "resetStatus");
		// isStop and the stop button background are left unchanged here, so a brake set earlier
		// still blocks the talk button after a reset.
		BluetoothData.resetStatus();
		mIbVoiceGo.setActivated(false);
		mIbVoiceBack.setActivated(false);
		mIbVoiceSwing.setActivated(false);
		mIbVoiceRight.setActivated(false);
		mIbVoiceLeft.setActivated(false);
		mIbVoiceStop.setActivated(false);
	}
}
