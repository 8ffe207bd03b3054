/*
 * Drives the main screen through touches and taps, then checks the command frame bytes, the sounds
 * and the button images after each step. In the frame, byte 1 is steering, 2 the drive level, 3
 * the brake, 4 the swing and 5 the key bits. Byte 0 is the pairing mark, and bytes 6 and 7 hold
 * the serial. A value of 0x80 means centred steering, no drive level or a released brake. Each
 * test starts its own activity, on statics that AppTestBase resets.
 */
package com.welvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.io.FileInputStream;

/** The drive screen's jobs, each run from MainActivity. */
public class DriveTest extends AppTestBase {

    /**
     * Presses at the centre and keeps the finger down until release sends ACTION_UP on the same
     * view.
     */
    private void hold(int id) {
        touch(view(0, id), MotionEvent.ACTION_DOWN, 0);
    }

    private void release(int id) {
        touch(view(0, id), MotionEvent.ACTION_UP, 0);
    }

    @Test
    public void steeringWheelTurnsTheCar() {
        start();
        View wheel = view(0, R.id.iv_direction);
        touch(wheel, MotionEvent.ACTION_DOWN, 0);
        // A move of half the width to the right puts the finger on the right edge, which is 50
        // degrees and is sent as 0xFF.
        touch(wheel, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f);
        assertEquals(0xFF, frame(1));
        // A loop value of -1 makes SoundPool repeat the sound endlessly.
        assertEquals(-1, sounds().getResourcePlaybacks(R.raw.turn).get(0).loop);
        touch(wheel, MotionEvent.ACTION_MOVE, -wheel.getWidth() / 4f);
        assertTrue(frame(1) < 0x80);
        touch(wheel, MotionEvent.ACTION_UP, -wheel.getWidth() / 4f);
        // Lifting the finger turns the wheel back to 0 degrees, which is 0x80 in the frame.
        assertEquals(0x80, frame(1));
        // The loop was stopped on release, so turning again starts it anew.
        touch(wheel, MotionEvent.ACTION_DOWN, 0);
        touch(wheel, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f);
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.turn).size());
        touch(wheel, MotionEvent.ACTION_UP, 0);

        // With the brake on, turning the wheel leaves steering at 0x80.
        tap(view(0, R.id.ib_stop));
        touch(wheel, MotionEvent.ACTION_DOWN, 0);
        touch(wheel, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f);
        assertEquals(0x80, frame(1));
    }

    @Test
    public void gearsBeepHighlightAndResendTheLevel() {
        start();
        // Go is held so the gear change shows in byte 2: 0x0F at gear three and 0x6F at gear one.
        hold(R.id.ib_go);
        tap(view(0, R.id.ib_gear_three));
        assertEquals(0x0F, frame(2));
        assertTrue(sounds().wasResourcePlayed(R.raw.bee));
        assertDrawn(R.mipmap.icon_three_press, view(0, R.id.ib_gear_three));
        assertDrawn(R.mipmap.icon_two, view(0, R.id.ib_gear_two));
        tap(view(0, R.id.ib_gear_one));
        assertEquals(0x6F, frame(2));
        assertDrawn(R.mipmap.icon_three, view(0, R.id.ib_gear_three));
    }

    @Test
    public void forwardAndBackDriveWhileHeld() {
        start();
        View go = view(0, R.id.ib_go);
        hold(R.id.ib_go);
        // A five-pixel slide stays inside the button and keeps it pressed; the starting gear two
        // gives 0x3F going forward.
        touch(go, MotionEvent.ACTION_MOVE, 5);
        assertEquals(0x3F, frame(2));
        assertEquals(-1, sounds().getResourcePlaybacks(R.raw.forward).get(0).loop);
        release(R.id.ib_go);
        assertEquals(0x80, frame(2));
        assertDrawn(R.mipmap.icon_up, go);

        View back = view(0, R.id.ib_back);
        hold(R.id.ib_back);
        // Going back at gear two gives 0xC1, which mirrors 0x3F about 0x80 (0x41 either side).
        assertEquals(0xC1, frame(2));
        assertDrawn(R.mipmap.icon_down_press, back);
        // Sliding the finger off the button releases it.
        touch(back, MotionEvent.ACTION_MOVE, back.getWidth());
        assertEquals(0x80, frame(2));
        assertDrawn(R.mipmap.icon_down, back);
    }

    @Test
    public void brakeAndSwingGuardEachOther() {
        start();
        hold(R.id.ib_go);
        // Swing is ignored while go is held, so byte 4 stays 0.
        tap(view(0, R.id.ib_go_long));
        assertEquals(0, frame(4));
        // Braking drops the held level to 0x80 and sets byte 3 to 0x00.
        tap(view(0, R.id.ib_stop));
        assertEquals(0x00, frame(3));
        assertEquals(0x80, frame(2));
        release(R.id.ib_go);
        hold(R.id.ib_back);
        // While braked, neither back, a gear change nor swing moves the car.
        tap(view(0, R.id.ib_gear_three));
        tap(view(0, R.id.ib_go_long));
        assertEquals(0x80, frame(2));
        assertEquals(0, frame(4));
        release(R.id.ib_back);

        // A second tap on stop releases the brake, setting byte 3 back to 0x80.
        tap(view(0, R.id.ib_stop));
        assertEquals(0x80, frame(3));
        tap(view(0, R.id.ib_go_long));
        // Swing at gear two gives 0xE3, and holding go during it leaves byte 2 at 0x80; gear three
        // raises the swing to 0xF3.
        assertEquals(0xE3, frame(4));
        hold(R.id.ib_go);
        assertEquals(0x80, frame(2));
        release(R.id.ib_go);
        tap(view(0, R.id.ib_gear_three));
        assertEquals(0xF3, frame(4));
        // Braking ends the swing.
        tap(view(0, R.id.ib_stop));
        assertEquals(0, frame(4));
    }

    @Test
    public void hornNextAndLampSetTheirBits() {
        start();
        // The voice button sets bit 0 on top of the lamp's bit 1, which is on from the start
        // (0x02).
        hold(R.id.ib_voice);
        assertEquals(0x03, frame(5));
        release(R.id.ib_voice);
        assertEquals(0x02, frame(5));
        // The music button sets bit 2 while held, and each lamp tap toggles bit 1 along with its
        // icon.
        hold(R.id.ib_music);
        assertEquals(0x06, frame(5));
        tap(view(0, R.id.ib_lamp));
        assertEquals(0x04, frame(5));
        assertDrawn(R.mipmap.icon_music_close, view(0, R.id.ib_lamp));
        release(R.id.ib_music);
        assertEquals(0x00, frame(5));
        tap(view(0, R.id.ib_lamp));
        assertEquals(0x02, frame(5));
    }

    @Test
    public void pairingSendsTheSerialForOneAndAHalfSeconds() throws Exception {
        start();
        tap(view(0, R.id.ib_blu));
        assertEquals(0x55, frame(0));
        byte[] stored = new byte[2];
        try (FileInputStream in = activity.openFileInput("MobileSerail.dat")) {
            assertEquals(2, in.read(stored));
        }
        // Bytes 6 and 7 carry the two serial bytes stored in MobileSerail.dat.
        assertEquals(stored[0] & 0xFF, frame(6));
        assertEquals(stored[1] & 0xFF, frame(7));
        // Waits two seconds of real time, longer than the 1.5 seconds the mark lasts, before
        // expecting 0x33.
        Thread.sleep(2000);
        assertEquals(0x33, frame(0));
    }

    @Test
    public void movesBetweenScreensKeepTheDriveScreen() {
        start();
        // Gear three, chosen before leaving, still gives 0x0F after returning from both other
        // screens.
        tap(view(0, R.id.ib_gear_three));
        tap(view(0, R.id.ib_to_voice));
        assertTrue(fragment(0).isHidden());
        assertTrue(view(1, R.id.ib_open_voice).isShown());
        tap(view(1, R.id.ib_return));
        assertTrue(view(0, R.id.ib_go).isShown());
        assertFalse(view(1, R.id.ib_open_voice).isShown());
        tap(view(0, R.id.ib_to_sensor));
        assertTrue(view(2, R.id.ib_start).isShown());
        tap(view(2, R.id.ib_return));
        hold(R.id.ib_go);
        assertEquals(0x0F, frame(2));
        release(R.id.ib_go);
        // Tapping return on the drive screen finishes the activity.
        tap(view(0, R.id.ib_return));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typeZeroHidesHornLampAndNext() {
        // Type "0" hides the voice, lamp and music buttons but keeps the driving controls.
        start(new Intent(Intent.ACTION_MAIN).putExtra("type", "0"));
        assertEquals(View.GONE, view(0, R.id.ib_voice).getVisibility());
        assertEquals(View.GONE, view(0, R.id.ib_lamp).getVisibility());
        assertEquals(View.GONE, view(0, R.id.ib_music).getVisibility());
        assertTrue(view(0, R.id.ib_go).isShown());
    }

    @Test
    public void pauseResetsTheFrameAndTheLamp() {
        start();
        tap(view(0, R.id.ib_lamp));
        hold(R.id.ib_go);
        // Pausing centres the level, turns the lamp back on (0x02) and restores its icon, so the
        // next tap turns the lamp off.
        controller.pause();
        assertEquals(0x80, frame(2));
        assertEquals(0x02, frame(5));
        assertDrawn(R.mipmap.icon_music, view(0, R.id.ib_lamp));
        controller.resume();
        tap(view(0, R.id.ib_lamp));
        assertEquals(0x00, frame(5));
    }
}
