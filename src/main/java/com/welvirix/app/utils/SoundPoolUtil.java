/*
 * Plays six raw sound resources through one lazily built SoundPool held by a singleton.
 * getInstance builds and loads the pool on the first call and again after unloadResource.
 * playSound maps a resource id to its index, reads the ring volume and plays the sound once or in
 * a loop. Looping stream ids are recorded per index, so each sound loops at most once and
 * stopSound and stopAllSound can stop it.
 */
package com.welvirix.app.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.welvirix.app.R;

import java.util.Arrays;

public class SoundPoolUtil implements SoundPool.OnLoadCompleteListener {
	
	private static final String TAG = "SoundPoolUtil";
	private static SoundPoolUtil soundPoolUtil;
	
	/**
	 * Arrays.binarySearch needs these ids in ascending order; an id not listed gives a negative
	 * index and an ArrayIndexOutOfBoundsException.
	 */
	private static final int[] resourceIds = new int[] {R.raw.back, R.raw.bee, R.raw.daisu, R.raw.forward, R.raw.shache, R.raw.turn};
	private static int[] soundIds = new int[resourceIds.length];
	/**
	 * -1 marks a sound that has no looping stream.
	 */
	private static int[] streamIds = new int[resourceIds.length];
	
	private SoundPool mSoundPool;
	private AudioManager audioManager;
	private boolean needLoad = true;
	
	private SoundPoolUtil() {}
	
	public static synchronized SoundPoolUtil getInstance(Context context) {
		if (soundPoolUtil == null) {
			soundPoolUtil = new SoundPoolUtil();
		}
		if (soundPoolUtil.needLoad) {
			soundPoolUtil.loadResource(context);
		}
		return soundPoolUtil;
	}
	
	private void loadResource(Context context) {
		if (needLoad) {
			SoundPool.Builder builder = new SoundPool.Builder();
			// At most ten streams play at once.
			builder.setMaxStreams(10);
		
			AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
			audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
			audioAttributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
			builder.setAudioAttributes(audioAttributesBuilder.build());
		
			mSoundPool = builder.build();

			mSoundPool.setOnLoadCompleteListener(this);
			
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			int index = 0;
			for (int resourceId : resourceIds) {
				// SoundPool loads run asynchronously, and onLoadComplete ignores the results.
				int soundId = mSoundPool.load(context, resourceId, 1);
				soundIds[index] = soundId;
				index++;
			}
			
			for (int index_streamIds = 0; index_streamIds < streamIds.length; index_streamIds++) {
				streamIds[index_streamIds] = -1;
			}
			
			needLoad = false;
		}
	}
	
	public void playSound(int soundResId) {
		this.playSound(soundResId, false);
	}
	
	public void playSound(int soundResId, boolean loop) {
		// The ring stream's current level over its maximum gives the volume for both channels, for
		// example 5 of 7 gives about 0.71.
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 1.0f;
		float volume = audioManager.getStreamVolume(AudioManager.STREAM_RING) * 1.0f / maxVolume;
		
		int resourceIndex = Arrays.binarySearch(resourceIds, soundResId);

		if (loop) {
			if (streamIds[resourceIndex] > -1) return;
			
			// A loop count of -1 repeats until stopped.
			int streamId = mSoundPool.play(soundIds[resourceIndex], volume, volume, 0, -1, 1.0f);
			streamIds[resourceIndex] = streamId;
			
		} else {
			mSoundPool.play(soundIds[resourceIndex], volume, volume, 0, 0, 1.0f);
		}
	}
	
	/**
	 * Only looping streams are recorded, so one-shot playbacks cannot be stopped here.
	 */
	public void stopSound(int soundResId) {
		int resourceIndex = Arrays.binarySearch(resourceIds, soundResId);
		
		if (streamIds[resourceIndex] < 0) return;
		mSoundPool.stop(streamIds[resourceIndex]);
		
		streamIds[resourceIndex] = -1;
	}
	
	public void stopAllSound() {
		int streamIndex = 0;
		for (int streamId : streamIds) {
			if (streamId >= 0) {
				mSoundPool.stop(streamId);
				streamIds[streamIndex] = -1;
			}
			streamIndex++;
		}
	}

	public void unloadResource() {
		for (int soundId : soundIds) {
			mSoundPool.unload(soundId);
		}
		// The next getInstance builds a new pool, so this one is released.
		mSoundPool.release();
		needLoad = true;
	}
	
	/**
	 * The interface requires this method, and it does nothing.
	 */
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {}
}
