/*
 * Opens the tilt screen with a gravity sensor added to Robolectric's sensor manager, holds the
 * start button and feeds in gravity readings. It checks frame bytes 1 and 2, the gear images, the
 * sounds and the knob's position. A listener is registered while start is held, and none remains
 * after release or sliding off, which also centre the frame. Negative x drives forward, positive x
 * drives back, and y steers.
 */
package com.welvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The tilt screen, opened from the drive screen, with Robolectric's gravity sensor. */
public class SensorTest extends AppTestBase {
    /**
     * Set by openTiltScreen; tilt needs both.
     */
    private ShadowSensorManager mSensors;
    private Sensor mGravity;

    private void openTiltScreen() {
        start();
        mSensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        mGravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // Added before the tilt screen opens, so the manager has a gravity sensor when start is
        // pressed.
        mSensors.addSensor(mGravity);
        tap(view(0, R.id.ib_to_sensor));
        // Draws again so the tilt screen's buttons take their bounds.
        drawScreen();
    }

    private void tilt(float x, float y) {
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mGravity).setValues(new float[]{x, y, 9.8f}).build());
    }

    @Test
    public void tiltDrivesWhileStartIsHeld() {
        openTiltScreen();
        View start = view(2, R.id.ib_start);
        View knob = view(2, R.id.iv_steer);
        float centreX = knob.getX();
        float centreY = knob.getY();
        touch(start, MotionEvent.ACTION_DOWN, 0);
        assertTrue(mSensors.hasListener(mSensors.getListeners().get(0), mGravity));
        tilt(-3, 5);
        // The first reading after the press leaves the level at 0x80; the same reading sent a
        // second time drives the car.
        assertEquals(0x80, frame(2));
        tilt(-3, 5);
        // An x of -3 gives gear two forward (0x3F) and a y of 5 steers to 0xC0, moving the knob
        // right and up.
        assertEquals(0x3F, frame(2));
        assertEquals(0xC0, frame(1));
        assertDrawn(R.mipmap.icon_two_press, view(2, R.id.ib_gear_two));
        assertTrue(sounds().wasResourcePlayed(R.raw.forward));
        assertTrue(sounds().wasResourcePlayed(R.raw.turn));
        assertTrue(knob.getX() > centreX);
        assertTrue(knob.getY() < centreY);

        touch(start, MotionEvent.ACTION_UP, 0);
        assertTrue(mSensors.getListeners().isEmpty());
        assertEquals(0x80, frame(2));
        assertEquals(0x80, frame(1));
        assertEquals(centreX, knob.getX(), 0.01);
        assertEquals(centreY, knob.getY(), 0.01);

        // The knob also follows a finger dragged on the joystick, within its circle, and
        // springs back when the finger lifts.
        View joystick = view(2, R.id.controller);
        touch(joystick, MotionEvent.ACTION_DOWN, 0);
        touch(joystick, MotionEvent.ACTION_MOVE, 20);
        // The knob follows the drag by 20 pixels but stops at the joystick's edge: its centre
        // moves at most half the difference in widths.
        assertEquals(centreX + 20, knob.getX(), 0.01);
        touch(joystick, MotionEvent.ACTION_MOVE, joystick.getWidth());
        assertEquals(centreX + (joystick.getWidth() - knob.getWidth()) / 2, knob.getX(), 0.01);
        touch(joystick, MotionEvent.ACTION_UP, 20);
        assertEquals(centreX, knob.getX(), 0.01);
    }

    @Test
    public void tiltLevelsAndDeadZones() {
        openTiltScreen();
        touch(view(2, R.id.ib_start), MotionEvent.ACTION_DOWN, 0);
        tilt(0, 0);
        // Each row holds x, the expected byte 2 and the gear that lights: going back reaches gear
        // one only at 2.5, while forward does so already at -1.5.
        float[][] tiltAndLevel = {{2.5f, 0x91, 1}, {4, 0xC1, 2}, {6, 0xF1, 3},
                {-1.5f, 0x6F, 1}, {-3, 0x3F, 2}, {-5, 0x0F, 3}};
        int[] gears = {R.id.ib_gear_one, R.id.ib_gear_two, R.id.ib_gear_three};
        int[] pressed = {R.mipmap.icon_one_press, R.mipmap.icon_two_press, R.mipmap.icon_three_press};
        for (float[] row : tiltAndLevel) {
            tilt(row[0], 0);
            assertEquals(row[1], frame(2), 0);
            int gear = (int) row[2] - 1;
            assertDrawn(pressed[gear], view(2, gears[gear]));
        }
        // An x of 1.5 is still neutral on the back side, while a y of -5 steers left to 0x40.
        tilt(1.5f, -5);
        assertEquals(0x80, frame(2));
        assertEquals(0x40, frame(1));
        // Small tilts on both axes leave steering and level centred.
        tilt(-0.5f, 1.5f);
        assertEquals(0x80, frame(2));
        assertEquals(0x80, frame(1));
    }

    @Test
    public void slidingOffStartReleases() {
        openTiltScreen();
        View start = view(2, R.id.ib_start);
        touch(start, MotionEvent.ACTION_DOWN, 0);
        tilt(0, 0);
        tilt(-5, 5);
        // A move of one button width takes the finger off start, which acts as a release.
        touch(start, MotionEvent.ACTION_MOVE, start.getWidth());
        assertTrue(mSensors.getListeners().isEmpty());
        assertEquals(0x80, frame(2));
        assertEquals(0x80, frame(1));
    }

    @Test
    public void returnResetsAndPairingWorks() {
        openTiltScreen();
        touch(view(2, R.id.ib_start), MotionEvent.ACTION_DOWN, 0);
        tilt(0, 0);
        tilt(-5, 5);
        // Pairing works from this screen too, and return resets the level before showing the drive
        // screen.
        tap(view(2, R.id.ib_blu));
        assertEquals(0x55, frame(0));
        tap(view(2, R.id.ib_return));
        assertEquals(0x80, frame(2));
        assertTrue(view(0, R.id.ib_go).isShown());
        assertFalse(view(2, R.id.ib_start).isShown());
    }
}
