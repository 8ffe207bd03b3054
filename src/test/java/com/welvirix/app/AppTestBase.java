package com.welvirix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welvirix.app.utils.BluetoothData;
import com.welvirix.app.utils.SoundPoolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Timer;

/** Starts MainActivity as the launcher would, with the real BleAdvertiseService bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BleAdvertiseService service;

    @Before
    public void resetStatics() {
        // The frame, timer, binding and sound pool are statics, which outlive a test in the sandbox.
        Timer timer = ReflectionHelpers.getStaticField(BluetoothData.class, "commandTimer");
        if (timer != null) {
            timer.cancel();
        }
        ReflectionHelpers.setStaticField(BluetoothData.class, "commandTimer", null);
        ReflectionHelpers.setStaticField(BluetoothData.class, "binder", null);
        ReflectionHelpers.setStaticField(BluetoothData.class, "serial", -1);
        ReflectionHelpers.setStaticField(SoundPoolUtil.class, "soundPoolUtil", null);
        BluetoothData.resetStatus();
    }

    @After
    public void pause() {
        if (controller != null && !activity.isFinishing()) {
            controller.pause();
        }
    }

    protected MainActivity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(BleAdvertiseService.class);
        // Robolectric binds no service by itself: hand it the real service's binder, as Android would.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleAdvertiseService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        drawScreen();
        return activity;
    }

    /** Draws the window once, as the screen would; MyButton takes its bounds when drawn. */
    protected void drawScreen() {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** The fragment at the index that MainActivity.select takes: 0 main, 1 voice, 2 sensor. */
    protected Fragment fragment(int index) {
        List<Fragment> fragments = ReflectionHelpers.getField(activity, "fragmentList");
        return fragments.get(index);
    }

    protected <T extends View> T view(int fragmentIndex, int id) {
        return fragment(fragmentIndex).getView().findViewById(id);
    }

    /** A touch at the view's centre plus dx, dispatched from the window as a finger would. */
    protected void touch(View v, int action, float dx) {
        int[] location = new int[2];
        // From the parent, since a turned view's own location turns with it.
        ((View) v.getParent()).getLocationInWindow(location);
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                location[0] + v.getLeft() + v.getWidth() / 2f + dx,
                location[1] + v.getTop() + v.getHeight() / 2f, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    protected static void tap(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view's background is the image or selector of resource id. */
    protected static void assertDrawn(int id, View v) {
        assertEquals(id, shadowOf(v.getBackground()).getCreatedFromResId());
    }

    protected static int frame(int index) {
        return BluetoothData.commandDatas[index] & 0xFF;
    }

    protected ShadowSoundPool sounds() {
        SoundPool pool = ReflectionHelpers.getField(SoundPoolUtil.getInstance(activity), "mSoundPool");
        return shadowOf(pool);
    }

    protected ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }
}
